package resto.replication.processor;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.deleted.DeletedEntity;
import resto.db.deleted.DeletedEntityCreator;
import resto.db.deleted.DeletedEntityInfo;
import resto.replication.importer.EntityImportAction;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Static helpers for filtering an export through a processor chain and for attaching processor and
 * entity context to exceptions; the private constructor keeps it from being instantiated.
 */
public class DataProcessorUtil {

    /**
     * Максимальное количество отфильтрованных сущностей одной категории, которое будет выведено в лог с
     * основным уровнем; остальные выводятся с дополнительным уровнем.
     */
    public static final int MAX_FILTERED_OUT_ENTITIES = 5;

    private DataProcessorUtil() {
    }

    /**
     * Filters the export in place: rejected entities are removed from the existing and referenced
     * maps, and deletion records may be added to the deleted set. The main map is filtered first,
     * so the referenced pass sees its final contents.
     */
    public static void filterAndProcessData(
            EntitiesExport<CachedEntity> exportData,
            DataProcessorsChain processors,
            RestoLogger log) {
        final Set<CachedEntity> filteredOut = Sets.newHashSet();
        final Set<CachedEntity> replicateAsDeleted = Sets.newHashSet();
        // These are the export's own collections, not copies, so later size checks and logs
        // reflect the removals made through the iterators.
        final Map<Guid, CachedEntity> entities = exportData.getExistingEntities();
        final Map<Guid, CachedEntity> entitiesReferenced = exportData.getMissingReferencedEntities();
        final Set<DeletedEntityInfo> deletedEntities = exportData.getDeletedEntities();

        log.debug("Filtering entities selected from database...");
        final Map<DataProcessorActionKey, Integer> filteredOutMainCount = new LinkedHashMap<>();
        // Removal goes through the iterator so the map can shrink while it is traversed; removing
        // through the map here would fail the iteration.
        for (final Iterator<CachedEntity> it = exportData.getExistingEntities().values().iterator();
             it.hasNext();
        ) {
            final CachedEntity entity = it.next();
            // Rejections in the main set are logged at debug, up to the per-key limit, and at
            // trace beyond it.
            final EntityReplicationAction process = processors.process(
                    entity, exportData, log.debug, log.trace, filteredOutMainCount);
            switch (process) {
                case REPLICATE:
                    // nothing to do
                    break;
                case NOT_REPLICATE:
                    it.remove();
                    filteredOut.add(entity);
                    break;
                case REPLICATE_AS_DELETED:
                    { // если сущность попрежнему нужна, как зависимость - она попрежнему остается частью экспорта, но помечается как удаленная
                        it.remove();
                        filteredOut.add(entity);

                        // A deletion record is written only when the entity is not also a
                        // referenced dependency. Otherwise the referenced copy stays in the export
                        // and the remote side still receives it.
                        if (!entitiesReferenced.containsKey(entity.getId())) {
                            final DeletedEntity deletedEntity = DeletedEntityCreator.createDeletedEntity(entity);
                            deletedEntities.add(DeletedEntityInfo.fromDeletedEntity(deletedEntity));
                        }
                    }
                    break;
                default:
                    // Guards against action values added later that neither branch handles.
                    throw Exceptions.illegalState("Unknown replication type: %s", process);
            }
        }
        logFilteredOutCount(log.debug, "Filtering entities", filteredOutMainCount);

        log.debug("Filtering referenced entities selected from database...");
        final Map<DataProcessorActionKey, Integer> filteredOutReferencedCount = new LinkedHashMap<>();
        for (final Iterator<CachedEntity> it = exportData.getMissingReferencedEntities().values().iterator();
             it.hasNext();
        ) {
            final CachedEntity entity = it.next();
            // Rejecting a referenced entity is logged at error, because something else in the
            // export still depends on it.
            final EntityReplicationAction process = processors.process(entity, exportData, log.error, log.trace, filteredOutReferencedCount);
            switch (process) {
                case REPLICATE:
                    // nothing to do
                    break;
                case NOT_REPLICATE:
                    it.remove();
                    filteredOut.add(entity);
                    break;
                case REPLICATE_AS_DELETED:
                    // если сущность попрежнему нужна, как зависимость - она попрежнему остается частью экспорта, но помечается как удаленная
                    if (!entities.containsKey(entity.getId()) && entity instanceof PersistedEntity) {
                        ((PersistedEntity) entity).markDeleted();
                    }
                    else {
                        // Reached when the entity is also in the main map or is not a
                        // PersistedEntity, so it cannot be marked deleted in place. It is dropped
                        // and sent as a deletion record instead.
                        log.warn.format("Cannot mark referenced entity as deleted. Flush on remote side will " +
                                "probably fail. Entity: %s", entity);
                        it.remove();
                        filteredOut.add(entity);

                        final DeletedEntity deletedEntity = DeletedEntityCreator.createDeletedEntity(entity);
                        deletedEntities.add(DeletedEntityInfo.fromDeletedEntity(deletedEntity));
                    }
                    // Collected in both branches, so the warning summary counts every referenced
                    // entity replicated as deleted, whichever way it was handled.
                    replicateAsDeleted.add(entity);
                    break;
                default:
                    throw Exceptions.illegalState("Unknown replication type: %s", process);
            }
        }
        logFilteredOutCount(log.debug, "Filtering referenced entities", filteredOutReferencedCount);

        // The guard avoids building the formatted string when debug is disabled.
        if (log.isDebugEnabled()) {
            log.debug(String.format("Entities after processing: %d (+%d referenced), filtered out: %d",
                    entities.size(), entitiesReferenced.size(), filteredOut.size()));
        }
        EntityUtil.logEntitiesCount(log, Level.DEBUG, "Entities after processing", entities.values());
        // Referenced entities that survive filtering are reported at WARN, so they are visible
        // without debug logging.
        if (!entitiesReferenced.isEmpty()) {
            EntityUtil.logEntitiesCount(log, Level.WARN, "Referenced entities after processing", entitiesReferenced.values());
        }
        EntityUtil.logEntitiesCount(log, Level.DEBUG, "Entities filtered out", filteredOut);
        if (!replicateAsDeleted.isEmpty()) {
            EntityUtil.logEntitiesCount(log, Level.WARN, "Entities replicated as deleted", replicateAsDeleted);
        }
    }

    /**
     * Writes one summary line per processor/action/class key, in first-seen order because the map
     * is a LinkedHashMap. For example, a count of 12 prints "X 12 (5 shown)", since only the first
     * five were logged at the main level.
     */
    private static void logFilteredOutCount(
            @NotNull RestoLoggerForLevel level,
            @NotNull String itemPrefix,
            @NotNull Map<DataProcessorActionKey, Integer> counts) {
        for (Map.Entry<DataProcessorActionKey, Integer> entry : counts.entrySet()) {
            DataProcessorActionKey key = entry.getKey();
            level.format("%s: filtered out by processor %s[%s] with action type %s: %s X %d (%d shown)",
                    itemPrefix,
                    key.processorClassName,
                    key.processorChangeId,
                    key.action,
                    key.entityClassName,
                    entry.getValue(),
                    Math.min(entry.getValue(), MAX_FILTERED_OUT_ENTITIES)
            );
        }
    }

    /**
     * Добавление контекстных данных в эксепшн, привязанные к указанному процессору и изменяемой сущности.
     *
     * @param e     эксепшн, к которому будет добавлено описание
     * @param entity сущность, изменения которой обрабатывает процессор
     * @param processor процессор, который обрабатывает изменения сущности
     * @param methodName метод процессора, в котором возник эксепшн
     */
    public static void addSuppressedDetails(
            @NotNull Throwable e,
            @Nullable CachedEntity entity,
            @Nullable Object processor,
            @NotNull String methodName) {
        // Chooses the message by processor kind; only DataProcessor has a change id to include in
        // the text.
        if (processor == null) {
            addSuppressedDetails(e, entity, String.format("occurred while performing '%s' on entity", methodName));
        }
        else if(processor instanceof EntityImportAction) {
            addSuppressedDetails(e, entity, String.format("occurred while performing %s.perform on entity", processor));
        }
        else if (processor instanceof DataProcessor) {
            addSuppressedDetails(e, entity, String.format(
                    "occurred in processor %s[%s].%s while processing entity",
                    processor.getClass().getSimpleName(), ((DataProcessor) processor).getChangeId(), methodName));
        }
        else {
            addSuppressedDetails(e, entity, String.format(
                    "occurred in %s.%s while processing entity",
                    processor.getClass().getSimpleName(), methodName));
        }
    }

    /**
     * Добавление контекстных данных в эксепшн, привязанные к указанному процессору и изменяемой сущности.
     *
     * @param e    эксепшн, к которому будет добавлено описание
     * @param entity сущность, изменения которой обрабатывает процессор
     * @param message текстовое описание действия, в котором возник эксепшн
     */
    protected static void addSuppressedDetails(
            @NotNull Throwable e,
            @Nullable CachedEntity entity,
            @NotNull String message) {
        // Adds the context as a suppressed exception, leaving the original type, message and stack
        // trace unchanged. A null entity prints "null[null]".
        e.addSuppressed(RestoException.format("That %s %s %s[%s]: %s",
                e.getClass().getSimpleName(), message,
                entity == null ? null : entity.getClass().getSimpleName(),
                entity == null ? null : entity.getId(),
                entity
        ));
    }

    /**
     * Добавление контекстных данных в эксепшн, привязанные к указанному процессору и изменяемой сущности.
     *
     * @param e     эксепшн, к которому будет добавлено описание
     * @param entity сущность, изменения которой обрабатывает процессор
     * @param processor процессор, который обрабатывает изменения сущности
     * @param methodName метод процессора, в котором возник эксепшн
     *
     * @return эксепшн с добавленным описанием
     */
    public static <RE extends RuntimeException> RE withSuppressedDetails(
            RE e, @Nullable CachedEntity entity, @Nullable Object processor, @NotNull String methodName) {
        // Returns the same instance so callers can write "throw withSuppressedDetails(...)".
        addSuppressedDetails(e, entity, processor, methodName);
        return e;
    }

}
