/*
 * Hibernate row for one persisted entity. It holds the id, the type name produced by getTypeName,
 * the entity body as XML text, a revision number and the node that last changed it. Type and id
 * are fixed after construction, while xml, revision and lastModifyNode have setters. ID and TYPE
 * name the mapped fields for queries.
 */
package resto.db;

import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;

/**
 * Строка таблицы entity, где хранятся {@link PersistedEntity}: тип (простое имя класса) и XML.
 */
@javax.persistence.Entity
@Table(name = "entity")
@AccessType("field")
public class EntityRecord {

    /**
     * The property names must match the field names id and type.
     */
    public static final ComparableProperty<Guid> ID = new ComparableProperty<>("id");
    public static final Property<String> TYPE = new Property<>("type");

    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid id;

    private String type;

    /**
     * Mapped with Hibernate's text type, a long character column rather than a length-limited
     * string.
     */
    @Type(type = "text")
    private String xml;

    private int revision;

    /**
     * Null when no modifying node was recorded.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid lastModifyNode;

    /**
     * Used by Hibernate to instantiate rows while loading.
     */
    protected EntityRecord() {
    }

    public EntityRecord(@NotNull Guid id, @NotNull String type, @NotNull String xml, int revision, @Nullable Guid lastModifyNode) {
        this.id = id;
        this.type = type;
        this.xml = xml;
        this.revision = revision;
        this.lastModifyNode = lastModifyNode;
    }

    /** Значение колонки type для класса сущности. */
    @NotNull
    public static String getTypeName(@NotNull Class<?> cls) {
        // The simple name drops the package: resto.db.Foo gives "Foo". Two classes with the same
        // simple name in different packages would therefore share one type value.
        return cls.getSimpleName();
    }

    public Guid getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    @Nullable
    public Guid getLastModifyNode() {
        return lastModifyNode;
    }

    public void setLastModifyNode(@Nullable Guid lastModifyNode) {
        this.lastModifyNode = lastModifyNode;
    }
}
