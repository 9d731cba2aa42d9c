/*
 * Carries one entity change between nodes. The change is either the entity's full XML under its
 * resolved type name and id, or a deletion marker with no XML. Both static factories fill the
 * private constructor and resolve the type name through the ClassResolver taken from the service
 * locator. On the receiving side the name is resolved back to a class non-strictly, so an unknown
 * type gives null, and readEntity deserializes the stored text. setXml lets the text be replaced,
 * and the transient flag records that step.
 */
package resto.db;

import java.io.StringReader;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.metadata.ClassResolver;

/**
 * Элемент обновления сущностей: сущность в виде XML (или отметка об удалении) с её типом и id.
 */
@DataClass
public class EntitiesUpdateItem {

    private Guid id;
    private String type;
    @Nullable
    private String xml;
    private boolean deleted;
    /** XML уже поднят до текущей модели. */
    private transient boolean xmlUpgraded;

    @ConstructorWithoutArgs
    protected EntitiesUpdateItem() {
    }

    /**
     * Every field is set only here. Live items get XML and deleted=false; deleted items get null
     * XML and deleted=true.
     */
    private EntitiesUpdateItem(Guid id, String type, @Nullable String xml, boolean deleted) {
        this.id = id;
        this.type = type;
        this.xml = xml;
        this.deleted = deleted;
    }

    /** Элемент существующей сущности; XML содержит все её поля, включая хеш пароля пользователя. */
    @NotNull
    public static EntitiesUpdateItem newLiveItemWithUserPasswordHash(@NotNull CachedEntity entity) {
        // The same class value feeds both the type name and the XML serialization, so both
        // describe one class.
        Class<?> cls = TypesUtil.getDataClass(entity);
        return new EntitiesUpdateItem(entity.getId(), classResolver().getName(cls),
                XMLConverter.INSTANCE.getXml(cls, entity), false);
    }

    @NotNull
    public static EntitiesUpdateItem newDeletedItem(@NotNull DeletedEntityInfo info) {
        // Deleted items carry no XML, so readEntity on them throws.
        return new EntitiesUpdateItem(info.getDeletedEntityId(), classResolver().getName(info.getEntityType()), null, true);
    }

    public Guid getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getXml() {
        return xml;
    }

    public void setXml(@Nullable String xml) {
        this.xml = xml;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isXmlUpgraded() {
        return xmlUpgraded;
    }

    public void setXmlUpgraded(boolean xmlUpgraded) {
        this.xmlUpgraded = xmlUpgraded;
    }

    /** Класс сущности или null, если такого класса в этой версии нет. */
    @Nullable
    @SuppressWarnings("unchecked")
    public Class<? extends CachedEntity> tryGetEntityClass() {
        // forNameNonStrict makes an unknown type name yield null instead of failing. The cast is
        // unchecked.
        return (Class<? extends CachedEntity>) classResolver().forNameNonStrict(type);
    }

    @NotNull
    public Class<? extends CachedEntity> getEntityClass() {
        Class<? extends CachedEntity> cls = tryGetEntityClass();
        // Turns the null from tryGetEntityClass into an error that names both the type and the id.
        if (cls == null) {
            throw RestoException.format("Entity class not found: %s[%s]", type, id);
        }
        return cls;
    }

    /** Читает сущность из XML элемента; ссылки разрешаются через контекст. */
    @NotNull
    public <T extends CachedEntity> T readEntity(@NotNull UpdatableConversionContext context, @NotNull Class<T> cls,
                                                 @NotNull EntitiesCutoffStrategies.Strategy strategy) {
        // Deleted items, and items whose XML was set to null, have nothing to read.
        if (xml == null) {
            throw RestoException.format("No XML in update item %s[%s]", type, id);
        }
        // Each call passes a fresh empty map, so no state is kept between reads. References are
        // resolved through the given context and cutoff strategy.
        return XMLConverter.INSTANCE.deserialize(cls, new InputSource(new StringReader(xml)), new HashMap<>(), context, strategy);
    }

    /** Краткое описание элемента для журнала. */
    public String formatHeader(int index) {
        // With type "Product" and index 3, a deleted item gives "Product@<id>,i=3,deleted", and a
        // live one gives the same text without the suffix.
        return String.format("%s@%s,i=%d%s", type, id, index, deleted ? ",deleted" : "");
    }

    private static ClassResolver classResolver() {
        return RestoServiceLocator.get(ClassResolver.class);
    }

    @Override
    public String toString() {
        // Passes -1 because an item printed on its own has no position in a batch.
        return formatHeader(-1);
    }
}
