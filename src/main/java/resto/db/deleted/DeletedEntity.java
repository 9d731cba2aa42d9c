/*
 * Persisted record that an entity was deleted. It stores the resolved class name, the entity's id,
 * an optional department and the creation time, all derived by the constructor from the deleted
 * entity. DeletedEntityInfo.fromDeletedEntity later turns the stored class name back into a class.
 * The root annotation names NonCachingHibernateEntityLoader as the loader for these records.
 */
package resto.db.deleted;

import java.util.Date;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TypesUtil;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.db.metadata.ClassResolver;

/**
 * Запись о факте удаления сущности: по ней удаление распространяется на другие узлы.
 */
@javax.persistence.Entity
@AccessType("field")
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class DeletedEntity extends CachedEntity {

    /**
     * Property handles for building criteria over these fields; their names must match the field
     * names below.
     */
    public static final Property<String> ENTITY_TYPE = new Property<>("entityType");
    public static final Property<Guid> DEPARTMENT_ID = new Property<>("departmentId");
    public static final Property<Guid> DELETED_ENTITY_ID = new Property<>("deletedEntityId");

    /** Тип удалённой сущности (имя класса по {@link ClassResolver}). */
    private String entityType;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid deletedEntityId;

    /** Подразделение, в котором сущность удалена; null — во всех. */
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid departmentId;

    private Date created;

    /**
     * No-argument constructor for the persistence layer; it leaves every field unset.
     */
    @ConstructorWithoutArgs
    protected DeletedEntity() {
    }

    public DeletedEntity(@NotNull CachedEntity entity, @Nullable Guid departmentId) {
        // The record gets its own new id; the id of the deleted entity is kept separately in
        // deletedEntityId.
        super(Guid.next());
        // The name is taken from the entity's data class via getDataClass, and fromDeletedEntity
        // resolves it back with ClassResolver.forName.
        this.entityType = RestoServiceLocator.get(ClassResolver.class).getName(TypesUtil.getDataClass(entity));
        this.deletedEntityId = entity.getId();
        this.departmentId = departmentId;
        // The creation time is the moment this constructor runs, on the server clock.
        this.created = new Date();
    }

    public String getEntityType() {
        return entityType;
    }

    public Guid getDeletedEntityId() {
        return deletedEntityId;
    }

    @Nullable
    public Guid getDepartmentId() {
        return departmentId;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    protected String toStringOverride() {
        // Appends type, id and department to the default text, for example "{Product <id>,
        // department=null}" for a deletion that applies to all departments.
        return String.format("%s{%s %s, department=%s}", defaultToString(), entityType, deletedEntityId, departmentId);
    }
}
