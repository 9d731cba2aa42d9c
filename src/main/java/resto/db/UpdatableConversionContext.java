package resto.db;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Контекст чтения сущностей из XML: ссылки разрешаются через менеджер сущностей, а не найденные
 * в нём сущности создаются пустыми заглушками (неинициализированными).
 */
public class UpdatableConversionContext {

    @Nullable
    private final EntityManager entityManager;
    /**
     * Identity-based: two objects with the same id are both kept.
     */
    private final Set<CachedEntity> createdEntities = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Relies on entity equals and hashCode and keeps insertion order, which
     * formatUninitializedEntities follows.
     */
    private final Set<CachedEntity> uninitializedEntities = new LinkedHashSet<>();
    /** Сущности, прочитанные в этом контексте, по id: ссылки на них разрешаются без менеджера. */
    private final Map<Guid, Object> entities = new HashMap<>();

    protected UpdatableConversionContext(@Nullable EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public static UpdatableConversionContext newInstance(@Nullable EntityManager entityManager) {
        return new UpdatableConversionContext(entityManager);
    }

    @NotNull
    public Map<Guid, Object> getEntities() {
        return entities;
    }

    /** Сущность по ссылке: из менеджера сущностей или новая заглушка. */
    @NotNull
    public <T extends Entity> T resolveReference(@NotNull Class<T> cls, @NotNull Guid id) {
        // With no manager every reference goes to onNotFound: a stub here, or an exception in the
        // strict subclass.
        T entity = entityManager == null ? null : entityManager.get(cls, id);
        if (entity == null) {
            entity = onNotFound(cls, id);
        }
        return entity;
    }

    /** Заглушка для сущности, которой нет в менеджере. */
    @NotNull
    protected <T extends Entity> T onNotFound(@NotNull Class<T> cls, @NotNull Guid id) {
        // Only CachedEntity stubs are tracked as uninitialized; other stubs are returned
        // untracked.
        T entity = Entity.create(cls, id);
        if (entity instanceof CachedEntity) {
            uninitializedEntities.add((CachedEntity) entity);
        }
        return entity;
    }

    /** Сущность прочитана из XML целиком. */
    public void onCreated(@NotNull Entity entity) {
        if (entity instanceof CachedEntity) {
            // An entity read in full is no longer a pending stub.
            createdEntities.add((CachedEntity) entity);
            uninitializedEntities.remove(entity);
        }
    }

    /** Заглушка заполнена состоянием сущности. */
    public void onInitialized(@NotNull CachedEntity entity) {
        uninitializedEntities.remove(entity);
    }

    @NotNull
    public Collection<CachedEntity> getCreatedEntities() {
        // Live sets: callers see later changes.
        return createdEntities;
    }

    @NotNull
    public Collection<CachedEntity> getUninitializedEntities() {
        return uninitializedEntities;
    }

    public String formatUninitializedEntities() {
        // Example: "A:<id>, B:<id>"; an empty string when there are none.
        return uninitializedEntities.stream()
                .map(e -> e.getClass().getSimpleName() + ":" + e.getId())
                .collect(Collectors.joining(", "));
    }
}
