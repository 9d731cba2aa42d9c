/*
 * Checks whether an entity differs from its pre-change copy only in a given set of system fields,
 * which the subclass supplies. The constructor registers the filter with the in-memory manager as
 * a before-commit listener. At commit, and only when debug logging is on, each changed entity with
 * a separate backup copy is compared with it, and entities changed only in system fields are
 * logged.
 */
package resto.db;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.utils.log4j.RestoLogger;

/**
 * Фильтр на проверку сущностей, которые были изменены только системными полями (ревизия, узел
 * изменения, время изменения и т.п.): при фиксации транзакции такие изменения пишутся в журнал.
 */
public abstract class SystemOnlyChangesFilter implements TransactionCommitListener<CachedEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Set<Field> systemFields;

    protected SystemOnlyChangesFilter(@NotNull AbstractMemoryEntityManager entityManager,
                                      @NotNull RestoProperties restoProperties, @NotNull Set<Field> systemFields) {
        this.systemFields = systemFields;
        // Made accessible once here, so the reflective reads below work on private fields.
        systemFields.forEach(field -> field.setAccessible(true));
        entityManager.addBeforeTransactionCommitListener(this);
    }

    @Override
    public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup, Set<CachedEntity> deleted) {
        // Returns early, so the reflective comparison is only done when its output would be
        // logged.
        if (!LOG.isDebugEnabled()) {
            return;
        }
        for (Map.Entry<CachedEntity, ByValue<CachedEntity>> entry : backup.entrySet()) {
            // An entry whose backup is the entity itself is skipped, since there is no separate
            // copy to compare.
            if (entry.getValue().value() != entry.getKey() && isChangedOnlyBySystemFields(entry.getKey(), entry.getValue().value())) {
                LOG.debug.format("Entity changed by system fields only: %s", entry.getKey());
            }
        }
    }

    /** Отличаются ли сущность и её прежняя копия только системными полями. */
    public boolean isChangedOnlyBySystemFields(@NotNull CachedEntity entity, @NotNull CachedEntity before) {
        boolean changed = false;
        // The first loop returns false as soon as a non-system field differs; the second returns
        // true only if some system field differs. Example: only modified changed gives true, while
        // nothing changed gives false.
        for (Field field : XMLConverter.INSTANCE.getFields(TypesUtil.getDataClass(entity))) {
            if (systemFields.contains(field)) {
                continue;
            }
            try {
                if (!Objects.equals(field.get(entity), field.get(before))) {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Field field : systemFields) {
            // Skips system fields declared in classes the entity does not extend, because
            // Field.get would throw IllegalArgumentException for them.
            if (field.getDeclaringClass().isInstance(entity)) {
                try {
                    changed |= !Objects.equals(field.get(entity), field.get(before));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return changed;
    }
}
