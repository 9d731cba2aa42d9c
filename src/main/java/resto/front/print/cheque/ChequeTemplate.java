/*
 * Cached persisted entity for a receipt template, holding a name, a receipt type and the template
 * text. name and markup are marked @Updatable and type is not. toString shows the name followed by
 * the type in parentheses.
 */
package resto.front.print.cheque;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Шаблон чека заданного типа.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ChequeTemplate extends PersistedEntity {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private ChequeType type;

    /** Текст шаблона */
    @Updatable
    private String markup;

    /**
     * Public no-argument constructor that leaves every field unset, so name and type are null
     * until populated.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public ChequeTemplate() {
    }

    public @org.jetbrains.annotations.NotNull String getName() {
        return name;
    }

    public @org.jetbrains.annotations.NotNull ChequeType getType() {
        return type;
    }

    public String getMarkup() {
        return markup;
    }

    @Override
    public String toString() {
        // For example, a template named Bill of type T prints as "Bill (T)". A name that is not
        // yet set prints as "null".
        return String.format("%s (%s)", name, type);
    }
}
