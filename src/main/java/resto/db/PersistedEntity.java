/*
 * Base for cached entities that are deleted only logically and carry an optional short local id
 * plus created and modified timestamps. Changes made through setDeleted and markDeleted are
 * wrapped in updating() before the field changes and update() after it. The overridden update
 * stamps modified with the current time before delegating, so each such change also refreshes the
 * timestamp. setLocalId treats -1 as a request for a new id and passes it to the service-located
 * entity manager, but only when that manager is an in-memory one.
 */
package resto.db;

import java.util.Date;

import com.google.common.base.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;

/**
 * Кэшируемая сущность, которая хранится в таблице entity в виде XML.
 * Удаление обычно логическое: флаг deleted.
 */
public abstract class PersistedEntity extends CachedEntity {

    /**
     * Reads the modification date; the result can be null because modified is nullable and its
     * setter accepts null.
     */
    public static final Function<PersistedEntity, Date> FUNCTION_MODIFIED = new Function<PersistedEntity, Date>() {
        @Override
        public Date apply(PersistedEntity entity) {
            return entity.getModified();
        }
    };

    @DefaultBool(false)
    private boolean deleted;

    /** Короткий числовой идентификатор (назначается при сохранении, если политика кэширования это разрешает). */
    @DefaultNull
    @Nullable
    private Integer localId;

    /**
     * Both timestamps start at construction time, so a new entity has values before it is ever
     * stored; the setters can overwrite them or set them to null.
     */
    @Nullable
    private Date created = new Date();

    @Nullable
    private Date modified = new Date();

    protected PersistedEntity() {
    }

    protected PersistedEntity(@NotNull Guid id) {
        super(id);
    }

    @Override
    public void update() {
        // The new time is set first, so it is already in place when the inherited update logic
        // runs.
        modified = new Date();
        super.update();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        // updating() runs before the field changes and update() after it; passing false restores
        // the entity through the same path.
        updating();
        this.deleted = deleted;
        update();
    }

    /** Логически удаляет сущность. */
    public void markDeleted() {
        updating();
        deleted = true;
        update();
    }

    @Nullable
    public Integer getLocalId() {
        return localId;
    }

    /** Значение -1 просит назначить новый локальный идентификатор (сущности, хранимой в кэше менеджера). */
    public void setLocalId(@Nullable Integer localId) {
        this.localId = localId;
        // The value, -1 included, is stored before any assignment; with a manager that is not an
        // in-memory one, nothing is assigned and -1 stays stored.
        if (localId != null && localId == -1) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            if (entityManager instanceof AbstractMemoryEntityManager) {
                ((AbstractMemoryEntityManager) entityManager).assignLocalId(this);
            }
        }
    }

    @Nullable
    public Date getCreated() {
        return created;
    }

    public void setCreated(@Nullable Date created) {
        this.created = created;
    }

    @Nullable
    public Date getModified() {
        return modified;
    }

    public void setModified(@Nullable Date modified) {
        this.modified = modified;
    }
}
