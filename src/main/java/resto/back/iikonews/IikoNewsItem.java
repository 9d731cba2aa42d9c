/*
 * A root-cached persisted news item whose title, text, link and date may each be null. The class
 * offers getters only, with no setters, and its one constructor is protected and takes no
 * arguments.
 */
package resto.back.iikonews;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Новость для пользователей бэк-офиса; набор новостей целиком заменяется сервисом новостей.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class IikoNewsItem extends PersistedEntity {
    @Nullable
    private String title;

    @Nullable
    private String text;

    @DefaultNull
    @Nullable
    private String link;

    @Nullable
    private Date date;

    @ConstructorWithoutArgs
    protected IikoNewsItem() {
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public String getLink() {
        return link;
    }

    @Nullable
    public Date getDate() {
        return date;
    }
}
