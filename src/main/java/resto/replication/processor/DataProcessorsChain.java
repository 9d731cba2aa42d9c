package resto.replication.processor;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.hibernate.HibernateUtil;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Цепочка обработчиков реплицируемых данных.
 */
public class DataProcessorsChain {
    /** Класс_сущности -> Список_подходящих_процессоров. Кэш соответствий классов и процессоров. */
    @NotNull
    private final Map<Class<?>, List<DataProcessor<?>>> processorsByType = Maps.newHashMap();

    /** Список всех процессоров. */
    @NotNull
    private final List<DataProcessor<?>> processors;

    /** Служебная информация трэнзакции репликации, в которой применяется цепочка процессоров. */
    @NotNull
    private final ReplicationContext context;

    /** Фабрика значения для хранения в контексте репликации текущей структуры {@link EntitiesExport}. */
    @NotNull
    private final Function<ReplicationContext, AtomicReference<EntitiesExport<CachedEntity>>> entitiesExportContext =
            replicationContext -> new AtomicReference<>();

    /**
     * The list is copied, so later changes to the caller's list do not affect the chain or its
     * cache.
     */
    public DataProcessorsChain(@NotNull List<DataProcessor<?>> processors, @NotNull ReplicationContext context) {
        this.processors = Lists.newArrayList(processors);
        this.context = context;
    }

    /**
     * Возвращает список всех процессоров, которые применимы к сущностям указанного типа. Результат кэшируется.
     *
     * @param type тип сущности, для которой выбираются процессоры
     *
     * @return список всех процессоров, которые применимы к сущностям указанного типа
     */
    private <S> List<? extends DataProcessor<? super S>> getProcessorsOfType(Class<S> type) {
        // The cache is never invalidated. This holds only while the processor list and the
        // context's model change set stay fixed for the life of the chain. It is a plain HashMap,
        // so it is not meant for concurrent use.
        List<DataProcessor<?>> result = processorsByType.get(type);

        if (result == null) {
            result = Lists.newArrayList();

            for (final DataProcessor<?> processor : processors) {
                if (isProcessorApplicableForModelChangeSet(processor)) {
                    // Matches by assignability, so a processor registered for a supertype also
                    // applies to every subclass.
                    if (processor.getProcessingClass().isAssignableFrom(type)) {
                        result.add(processor);
                    }
                }
            }
            processorsByType.put(type, result);
        }

        return (List) result;
    }

    private boolean isProcessorApplicableForModelChangeSet(DataProcessor<?> processor) {
        // A processor with no change id always applies. One with a change id is skipped when the
        // context's model change set already contains that id.
        return processor.getChangeId() == null || !context.getModelChangeSet().contains(processor.getChangeId());
    }

    /**
     * Возвращает список всех процессоров, которые применимы к указанной сущности. Результат кэшируется.
     *
     * @return список всех процессоров, которые применимы к указанной сущности
     */
    @SuppressWarnings("unchecked")
    private <S> List<? extends DataProcessor<? super S>> getProcessorsFor(S entity) {
        // Looks up by the runtime class, so every subclass gets its own cache entry.
        final Class<? super S> type = (Class<? super S>) entity.getClass();
        return getProcessorsOfType(type);
    }

    /**
     * Производит обработку указанной сущности.
     *
     * @param entity обрабатываемая сущность
     * @param filteredFirstLevel уровень журнала, которым логгируются удаленные сущности, пока не будет
     *                           превышен лимит {@link DataProcessorUtil#MAX_FILTERED_OUT_ENTITIES}. Каждый процессор/действие
     *                           рассматривается и лимититуется отдельно.
     * @param filteredRestLevel уровень журнала, которым логгируются остальные удаленные сущности
     * @return действие, которое следует предпринять над обработанной сущность
     */
    public @NotNull EntityReplicationAction process(
            @NotNull CachedEntity entity,
            EntitiesExport<CachedEntity> exportedEntities,
            @NotNull RestoLoggerForLevel filteredFirstLevel,
            @NotNull RestoLoggerForLevel filteredRestLevel,
            @Nullable Map<DataProcessorActionKey, Integer> filteredOutEntitiesCount) {
        EntityReplicationAction result = EntityReplicationAction.REPLICATE;
        final AtomicReference<EntitiesExport<CachedEntity>> contextExport =
                context.getContextLocal(EntitiesExport.class, entitiesExportContext);

        // Publishes the current export in the context before any processor runs, so processors can
        // look up the rest of the export. The reference is overwritten on each call.
        contextExport.set(exportedEntities);

        // Processors run in registration order, and an exception aborts the whole call with
        // processor and entity details attached.
        for (final DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                result = processor.process(entity, context);
            } catch (RuntimeException|Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "process");
                throw e;
            }
            if (result == EntityReplicationAction.REPLICATE) {
                continue;
            }

            /*
                Существует несколько причин для отфильтровывания сущностей. Если сущность фильтруется одним процессором,
                нет нужды далее поэтому она передаётся - пропускаем остальные.
            */
            DataProcessorActionKey actionKey =
                    DataProcessorActionKey.of(processor, entity.getClass(), result);
            // merge returns the updated count, so the first rejection for a key gives 1. With a
            // null map the count stays 0, so every rejection is logged at the first level.
            // addExact throws instead of wrapping around on overflow.
            int currentFilteredOutCount =
                    (filteredOutEntitiesCount == null) ? 0 :
                            filteredOutEntitiesCount.merge(actionKey, 1, Math::addExact);
            RestoLoggerForLevel currentLevel =
                    currentFilteredOutCount <= DataProcessorUtil.MAX_FILTERED_OUT_ENTITIES ? filteredFirstLevel : filteredRestLevel;

            currentLevel.format("Entity %s[%s] was filtered out by processor %s[%s] with action type %s: %s",
                    entity.getClass().getSimpleName(),
                    entity.getId(),
                    processor.getClass().getSimpleName(),
                    processor.getChangeId(),
                    result,
                    entity
            );
            break; // интересны все причины, кроме REPLICATE - достаточно одной и прекращаем обработку
        }
        return result;
    }

    /**
     * Собирает критерий отбора сущностей указанного класса, объединяя через AND критерии применимых процессоров.
     *
     * @return объединённый критерий или {@code null}, если ни один процессор его не задал
     */
    public @Nullable Criterion getCriterion(Class<?> replicatedClass) {
        Criterion result = null;

        // Unlike the other methods, this one bypasses the type cache and the change-set check, and
        // also matches processors declared for subclasses of the replicated class.
        for (final DataProcessor processor : processors) {
            Criterion partial;

            try {
                // процессор применим, если его класс и реплицируемый класс связаны наследованием в любую сторону
                final Class<?> processingClass = processor.getProcessingClass();
                if (!replicatedClass.isAssignableFrom(processingClass) &&
                        !processingClass.isAssignableFrom(replicatedClass)) {
                    continue;
                }

                partial = processor.getCriterion(replicatedClass, context);
                if (partial != null) {
                    // Criteria are combined with AND, so an entity must pass every applicable
                    // processor's restriction.
                    result = result == null ? partial : HibernateUtil.and(result, partial);
                }
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, null, processor, "getCriterion");
                throw e;
            }
        }

        return result;
    }

    /**
     * Проверяет, требует ли хотя бы один из процессоров предварительной загрузки всех встречающихся сущностей
     * указанного класса.
     *
     * @param replicatedClass класс сущностей, хранимых в базе данных
     *
     * @return {@code true}, если предварительная загрузка запрошена хотя бы одним процессором
     */
    public boolean isPreloadRequired(@NotNull Class<?> replicatedClass, @NotNull RestoLogger log) {
        boolean result = false;

        // Does not stop at the first true, so every processor that requests preloading gets
        // logged.
        for (final DataProcessor<?> processor : getProcessorsOfType(replicatedClass)) {
            boolean value = processor.isPreloadRequired(replicatedClass);
            if (value) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Preload of all encountered entities of class %s was requested by processor %s[%s]",
                            replicatedClass.getSimpleName(),
                            processor.getClass().getSimpleName(),
                            processor.getChangeId()));
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Проверяет, разрешено ли удаление указанной сущности.
     *
     * @param entity проверяемая сущность
     *
     * @return {@code true}, если сущность может быть удалена, {@code false}, если удаление для указанной сущности
     * запрещено.
     */
    public boolean isDeletionAllowed(@NotNull CachedEntity entity, @NotNull RestoLogger log) {
        // A single processor that forbids deletion is enough; later processors are not consulted.
        for (final DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            boolean allowed;
            try {
                allowed = processor.isDeletionAllowed(entity, context);
                if (allowed) {
                    continue;
                }

                if (log.isDebugEnabled()) {
                    log.debug(String.format("Deleting entity %s[%s] was forbidden by processor %s[%s]: %s",
                            entity.getClass().getSimpleName(),
                            entity.getId(),
                            processor.getClass().getSimpleName(),
                            processor.getChangeId(),
                            entity));
                }
                return false;
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "isDeletionAllowed");
                throw e;
            }
        }

        return true;
    }

    /**
     * Производит дополнительную обработку сущности перед ее сохранением.
     *
     * @param newState новое состояние обрабатываемой сущности
     */
    public void beforeEntitySavingOrUpdating(@NotNull CachedEntity newState) {
        for (final DataProcessor<? super CachedEntity> processor : getProcessorsFor(newState)) {
            try {
                processor.beforeEntitySavingOrUpdating(newState, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, newState, processor, "beforeEntitySavingOrUpdating");
                throw e;
            }
        }
    }

    /**
     * Производит дополнительную обработку сохраненной сущности.
     *
     * @param savedState сохраненное состояние обрабатываемой сущности
     */
    public void afterEntitySavedOrUpdated(@NotNull CachedEntity savedState) {
        for (final DataProcessor<? super CachedEntity> processor : getProcessorsFor(savedState)) {
            try {
                processor.afterEntitySavedOrUpdated(savedState, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, savedState, processor, "afterEntitySavingOrUpdating");
                throw e;
            }
        }
    }

    /**
     * Производит дополнительную обработку сущности непосредственно перед ее удалением.
     *
     * @param entity удаляемая сущность
     */
    public void beforeEntityDeletion(@NotNull CachedEntity entity) {
        for (final DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            boolean continueDeletion;
            try {
                // Returning false stops the remaining processors from running; it does not cancel
                // the deletion itself.
                continueDeletion = processor.beforeEntityDeletion(entity, context);
                if (continueDeletion) {
                    continue;
                }
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "beforeEntityDeletion");
                throw e;
            }

            break; // значение false одного из процессоров прекращает вызов остальных процессоров
        }
    }

    /**
     * Производит дополнительную обработку сущности после ее удаления.
     *
     * @param entity удаляемая сущность
     */
    public void afterEntityDeleted(@NotNull CachedEntity entity) {
        for (final DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                processor.afterEntityDeleted(entity, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "afterEntityDeleted");
                throw e;
            }
        }
    }
}
