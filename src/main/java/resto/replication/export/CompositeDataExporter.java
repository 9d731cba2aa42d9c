/*
 * Builds the entity export sent to a replication target. getEntitiesExport resolves the configured
 * classes and either runs one export or runs a full and an optimized export and compares them.
 * Each export runs extractData, which decides for each replication context which classes to read
 * from the database, which to read only for deletion records and which to skip. On a first
 * replication it can also copy some classes from the in-memory entity manager instead. The
 * per-class results are merged into one EntitiesExport. Afterwards, classes of referenced entities
 * are added to the config and the processor chain filters the data.
 */
package resto.replication.export;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesExport;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionManager;
import resto.event.UserEvent;
import resto.replication.ClassDescription;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationService;
import resto.replication.ReplicationState;
import resto.replication.processor.AbstractDepartmentableFilter;
import resto.replication.processor.DataProcessor;
import resto.replication.processor.DataProcessorUtil;
import resto.replication.processor.DataProcessorsChain;
import resto.utils.log4j.RestoLogger;

/**
 * Композиция из нескольких {@link DataExporter}.
 */
public class CompositeDataExporter {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Caps how many entity strings logOutOfRangeRevisionFormatDetails lists in one message; the
     * counts and the revision range in that message still cover every entity passed in.
     */
    private static final int SPAM_MAX_COUNT = 10;

    private final ClassesRegistry classesRegistry;
    private final ClassResolver classResolver;
    private final EntitiesDatabaseSynchronizer entitiesDatabaseSynchronizer;
    private final EntityManager em;
    private final HibernateConfiguration hibernateConfiguration;
    private final RestoProperties restoProperties;
    private final RevisionManager revisionManager;
    /**
     * Immutable list, empty when the constructor receives null. extractData builds a per-context
     * chain from it to get selection criteria per class, and getEntitiesExportInternal builds a
     * chain from it over the whole result to filter the final export.
     */
    private final List<DataProcessor<?>> processors;
    @NotNull
    private final List<Class<?>> departmentableClasses;
    @NotNull
    private final List<Class<? extends CachedEntity>> replicationByReferenceAllowedClasses;

    /**
     * Both nullable lists are turned into immutable copies (empty when null), so the rest of the
     * class reads them without null checks.
     */
    public CompositeDataExporter(
            @NotNull ClassesRegistry classesRegistry,
            @NotNull ClassResolver classResolver,
            @NotNull EntitiesDatabaseSynchronizer entitiesDatabaseSynchronizer,
            @NotNull EntityManager entityManager,
            @NotNull HibernateConfiguration hibernateConfiguration,
            @NotNull RestoProperties restoProperties,
            @NotNull RevisionManager revisionManager,
            @Nullable List<DataProcessor<?>> processors,
            @Nullable List<Class<? extends CachedEntity>> replicationByReferenceAllowedClasses) {

        this.classesRegistry = classesRegistry;
        this.classResolver = classResolver;
        this.entitiesDatabaseSynchronizer = entitiesDatabaseSynchronizer;
        this.em = entityManager;
        this.hibernateConfiguration = hibernateConfiguration;
        this.restoProperties = restoProperties;
        this.revisionManager = revisionManager;
        this.processors = ImmutableList.copyOf(processors == null ? Collections.emptyList() : processors);
        var list = this.processors.stream()
            // отфильтруем только процессоры-фильтры по отделам (AbstractDepartmentableFilter)
            .filter(p -> p instanceof AbstractDepartmentableFilter)
            // и возьмём их классы
            .map(DataProcessor::getProcessingClass)
            .collect(Collectors.toList());
        this.departmentableClasses = ImmutableList.copyOf(list);
        this.replicationByReferenceAllowedClasses = ImmutableList.copyOf(replicationByReferenceAllowedClasses == null ? Collections.emptyList() : replicationByReferenceAllowedClasses);
    }

    /**
     * Returns the immutable list built in the constructor, so callers cannot add or remove
     * processors through it.
     */
    public List<DataProcessor<?>> getProcessors() {
        return processors;
    }

    /**
     * Получить экспорт данных для репликации на клиента
     * Данные читаются из базы и из конекста сущностей
     *
     * @param replicationResult контекст экспорта
     * @return экспорт данных (найденные объекты и найденные по запросу отсутствующие)
     */
    public EntitiesExport<CachedEntity> getEntitiesExport(ReplicationResult replicationResult) {
        // Each supported description is resolved through classResolver; asSubclass throws
        // ClassCastException when a configured class is not a CachedEntity.
        List<Class<? extends CachedEntity>> replicatedClasses = new ArrayList<>();
        for (ClassDescription description : replicationResult.getReplicationConfig().getSupportedClasses()) {
            Class<? extends CachedEntity> replicatedClass = description.getReplicatedClass(classResolver).asSubclass(CachedEntity.class);
            replicatedClasses.add(replicatedClass);
        }

        // сортировку делаю перед каклом экспорта, чтобы оба экспорта отработали в одном порядке
        replicatedClasses.sort(Comparator.comparing(Class::getSimpleName));
        // In validation mode, Java evaluates the arguments left to right, so the full export
        // (false) runs before the optimized one (true). validateCompatibility either throws on a
        // mismatch or returns the optimized export.
        boolean checkEntitiesExport = restoProperties.isReplicationValidateOptimizedEntitiesExport();
        EntitiesExport<CachedEntity> result;
        if (checkEntitiesExport) {
            // если  проверка установлена, то сделаем полный экспорт как старую версию
            // и оптимизированный экспорт с пропуском необновленных сущностей как новую версию,
            // и в конце сравним результат выгрузки
            result = validateCompatibility(
                    getEntitiesExportInternal(replicationResult, replicatedClasses, false),
                    getEntitiesExportInternal(replicationResult, replicatedClasses, true)
            );
        } else {
            // если пропуск поиска необновленных сущностей выключен, отправим классы полностью, а полученный экспорт отдадим
            // в противном случае, пропустим те классы которые не обновлены
            boolean skipLoadNonUpdatedEntities = restoProperties.isReplicationSkipLoadNonUpdatedEntities();
            result = getEntitiesExportInternal(replicationResult, replicatedClasses, skipLoadNonUpdatedEntities);
        }

        return result;
    }

    /**
     * Orders the classes with the foreign keys helper and gathers the data with extractData. It
     * then extends the result's config with any classes of referenced entities that were not
     * requested. Finally it passes the export through a processor chain built over the whole
     * ReplicationResult. The export object returned is the same one the processors worked on.
     */
    private EntitiesExport<CachedEntity> getEntitiesExportInternal(
            ReplicationResult replicationResult,
            List<Class<? extends CachedEntity>> replicatedClasses,
            boolean skipLoadNonUpdatedEntities) {

        ReplicationConfig config = replicationResult.getReplicationConfig();
        hibernateConfiguration.getForeignKeysHelper().sortPersistedClasses(replicatedClasses, false);
        EntitiesExport<CachedEntity> entitiesExport = extractData(replicationResult, replicatedClasses, skipLoadNonUpdatedEntities);

        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Entities selected from database and EM: %s", entitiesExport.size());
        }
        EntityUtil.logEntitiesCount(LOG, Level.DEBUG, "Entities selected", entitiesExport.getExistingEntities().values());

        if (!entitiesExport.getMissingReferencedEntities().isEmpty()) {
            EntityUtil.logEntitiesCount(LOG, Level.WARN, "Referenced entities selected", entitiesExport.getMissingReferencedEntities().values());
        }

        // The HashSet keeps each class of a referenced entity once, however many referenced
        // entities it has.
        Collection<Class<? extends CachedEntity>> missingReferencesClasses = new HashSet<>();
        for (CachedEntity entity : entitiesExport.getMissingReferencedEntities().values()) {
            missingReferencesClasses.add(entity.getClass());
        }

        // Descriptions for the added classes come from a default config for the same replication
        // mode. When tryGetDescriptionForClass returns null, the Optional becomes empty and a new
        // ClassDescription built from the canonical name is used instead.
        ReplicationConfig defaultConfig = ReplicationService.buildDefaultConfig(config.getReplicationMode());
        missingReferencesClasses.stream()
            .filter(missingReferenceClass -> !replicatedClasses.contains(missingReferenceClass))
            .forEach(missingClass -> {
                LOG.warn.format("Adding description of class %s to current replication config", missingClass.getCanonicalName());
                ClassDescription cd = Optional.of(defaultConfig)
                    .map(replicationConfig -> replicationConfig.tryGetDescriptionForClass(missingClass))
                    .orElse(new ClassDescription(missingClass.getCanonicalName(), true, false, true));
                // config is the ReplicationResult's own config, so the added description stays in
                // it for later use of the same result, including the second export in validation
                // mode.
                config.addClassDescription(cd);
            });

        // Apply processors
        DataProcessorsChain dataProcessorsChain = new DataProcessorsChain(processors, replicationResult);

        // Apply processor on data and change entities for sending if needed
        DataProcessorUtil.filterAndProcessData(entitiesExport, dataProcessorsChain, LOG);
        return entitiesExport;
    }


    /**
     * Получить экспорт данных для репликации на клиента.
     * Данные читаются из базы и из конекста сущностей
     *
     * @param replicationResult          контекст экспорта
     * @param replicatedClassesRequested список классов, которые надо выгрузить
     * @return экспорт данных (найденные объекты и найденные по запросу отсутствующие)
     */
    private EntitiesExport<CachedEntity> extractData(
            ReplicationResult replicationResult,
            List<Class<? extends CachedEntity>> replicatedClassesRequested,
            boolean skipLoadNonUpdatedEntities) {

        // Id-keyed LinkedHashMaps merge the results of all classes and contexts: an entity seen
        // again under the same Guid replaces the earlier value but keeps its first position, and
        // the set drops duplicate deletion records.
        Map<Guid, CachedEntity> existingEntities = new LinkedHashMap<>();
        Map<Guid, CachedEntity> referencedEntities = new LinkedHashMap<>();
        Set<DeletedEntityInfo> deletedEntities = new LinkedHashSet<>();

        // This map is shared by all contexts and is consumed as the loop below runs. A class in
        // the replicated list has its ids removed the first time it is exported. Entries left at
        // the end are exported by id separately.
        Map<Class<? extends CachedEntity>, Set<Guid>> missingEntityIds =
                parseMissingEntitiesIds(replicationResult.getMissingEntitiesInfo());

        // Если цель - узел сети, то здесь один департамент источника,
        // иначе отделы для фильтрации из результата репликации (или пустое множество)
        Set<Guid> targetDepartment = replicationResult.getSourceTargetPair().getTarget().isChainNode()
                ? Collections.singleton(replicationResult.getSourceTargetPair().getSource().getRmsDepartment().getId())
                : replicationResult.getTargetDepartmentsForFiltering() == null ?
                Sets.newHashSet() :
                replicationResult.getTargetDepartmentsForFiltering();

        // Снимок сущностей из памяти по классам
        final Map<Class<? extends PersistedEntity>, Set<PersistedEntity>> entitiesSnapshot = new HashMap<>();

        // Filled only on a first replication. Classes with a processor criterion are removed from
        // it later, so its content can shrink while contexts are being processed.
        final Set<Class<? extends PersistedEntity>> needSelectClassesFromSnapshot = Sets.newLinkedHashSet();
        // The singleton keeps the last revision per source/target pair; a negative value is
        // treated as "no replication yet".
        final ReplicationState replicationState = em.getSingleton(ReplicationState.class);

        // первая репликация (ревизия ещё не известна) выгружается из памяти, если это включено настройкой
        boolean isFirstReplication = restoProperties.isReplicationInitialExportFromMemoryEnabled()
                && replicationState.getLastRevision(replicationResult.getSourceTargetPair()) < 0;

        // классы для выборки; при оптимизации или первой репликации - неабстрактные потомки запрошенных классов
        List<Class<? extends CachedEntity>> replicatedClasses = skipLoadNonUpdatedEntities || isFirstReplication
                ? getSubclasses(replicatedClassesRequested)
                : replicatedClassesRequested;

        // делаем выборку актуальных ревизий на текущий момент для дальнейшего принятия решения об исключении
        // из экспорта классов без изменений
        RevisionSelector revisionSelector = new RevisionSelector(hibernateConfiguration);
        // The plain mode gets an empty selection. That mode never reaches the distribution block
        // or the snapshot below, so those revisions are never read.
        SelectedRevision selectedRevisions = skipLoadNonUpdatedEntities
                ? revisionSelector.getSelectedRevisions(replicatedClasses, targetDepartment)
                : (isFirstReplication
                    // для первой репликации берём ревизии только классов PersistedEntity
                    ? revisionSelector.getSelectedRevisions(replicatedClasses.stream()
                        .filter((PersistedEntity.class)::isAssignableFrom)
                        .collect(Collectors.toList()), targetDepartment)
                    : SelectedRevision.createEmpty());

        // для первой репликации копируем сущности из памяти в снимок
        if (isFirstReplication) {
            // A PersistedEntity class goes to the snapshot when its minimum revision is null or
            // non-negative. For example, a minimum of 0 sends it to the snapshot, while a minimum
            // of -1 keeps it on the database path. This is how marking one object with a negative
            // revision opts its class out.
            for (Class<? extends CachedEntity> replicatedClass : replicatedClasses) {
                Integer minRevision = selectedRevisions.getMinRevision(replicatedClass);
                if (PersistedEntity.class.isAssignableFrom(replicatedClass) &&
                        (minRevision == null || minRevision > -1)) {
                    needSelectClassesFromSnapshot.add(replicatedClass.asSubclass(PersistedEntity.class));
                }
            }
            // The start time is taken only to report the snapshot duration in the trace log.
            long start = System.nanoTime();
            // All entities of every snapshot class are read inside one em.runTransacted call, and
            // each entity is passed through XMLConverter.deepClone before it is stored in the
            // per-class set.
            em.runTransacted(() ->
                    needSelectClassesFromSnapshot.forEach(cls ->
                            em.getAll(cls).forEach(entity -> {
                                entitiesSnapshot.computeIfAbsent(cls, k -> new HashSet<>())
                                        .add(XMLConverter.INSTANCE.deepClone(entity, false));
                            })
                    ));
            if (LOG.isTraceEnabled()) {
                long end = System.nanoTime();
                LOG.trace(String.format("Time spent creating a snapshot: %sms.", Duration.ofNanos(end - start).toMillis()));
            }
            // сбрасываем накопленные изменения в базу
            entitiesDatabaseSynchronizer.flushNow();
        }

        // для каждого контекста репликации: классы, которые надо выбрать из базы,
        // и классы, по которым нужны только удалённые записи
        Map<ReplicationContext, Set<Class<? extends CachedEntity>>> needSelectClassesFromDB = Maps.newHashMap();
        Map<ReplicationContext, Set<Class<? extends CachedEntity>>> onlyDeletedEntitySelect = Maps.newHashMap();

        // распределяем классы: выбор из базы, выбор только удалённых записей или пропуск
        if (skipLoadNonUpdatedEntities || isFirstReplication) {
            for (ReplicationContext replicationContext : replicationResult.getAllContexts()) {
                for (Class<? extends CachedEntity> replicatedClass : replicatedClasses) {
                    Collection<Guid> forceLoadIds = missingEntityIds.get(replicatedClass);
                    Integer maxRevision = selectedRevisions.getMaxRevision(replicatedClass);
                    Integer maxDeletedRevision = selectedRevisions.getDeletedEntityRevision(replicatedClass);

                    // Snapshot classes are read from memory for every context, so no per-context
                    // database decision is made for them.
                    if (isFirstReplication && needSelectClassesFromSnapshot.contains(replicatedClass)) {
                        continue;
                    }

                    if (
                        // если есть принудительный экспорт
                            (forceLoadIds != null && !forceLoadIds.isEmpty())
                                    // или пустая база
                                    || maxRevision == null
                                    // или в базе более свежая ревизия
                                    || maxRevision > replicationContext.getRevisionFrom()) {
                        needSelectClassesFromDB
                                .computeIfAbsent(replicationContext, k -> new LinkedHashSet<>())
                                .add(replicatedClass);
                    } else if (maxDeletedRevision != null && maxDeletedRevision > replicationContext.getRevisionFrom()) {
                        // если ревизия последнего изменения не старше того, что на клиенте, но есть помеченные на удаление записи,
                        // выбираем только их
                        onlyDeletedEntitySelect
                                .computeIfAbsent(replicationContext, k -> new LinkedHashSet<>())
                                .add(replicatedClass);
                    }
                }

                // The skipped count is the total minus database and snapshot classes, so classes
                // selected only for deletions are counted among the skipped ones, as the message
                // says.
                if (LOG.isDebugEnabled()) {
                    int needSelectCountFromSnapshot = needSelectClassesFromSnapshot.size();
                    int needSelectCountFromDB = needSelectClassesFromDB.get(replicationContext) == null
                            ? 0
                            : needSelectClassesFromDB.get(replicationContext).size();
                    int skippingCount = replicatedClasses.size() - needSelectCountFromDB - needSelectCountFromSnapshot;
                    int onlyDeleteCount = onlyDeletedEntitySelect.get(replicationContext) == null
                            ? 0
                            : onlyDeletedEntitySelect.get(replicationContext).size();
                    LOG.debug.format(
                            "Selecting entities from database of %s classes and from memory of %s classes, " +
                                    "skipping %s classes from %s total, %s classes from skipped will be selected only " +
                                    "from DeletedEntities.",
                            needSelectCountFromDB, needSelectCountFromSnapshot, skippingCount, replicatedClasses.size(),
                            onlyDeleteCount
                    );
                }

                // Logged once per context whenever first-replication mode is on, regardless of how
                // many classes actually went to the snapshot.
                if (isFirstReplication) {
                    LOG.warn("Some data has been exported from memory instead of database. To disable this set property replication-initial-export-from-memory-enabled to false or mark any object of specific class with negative revision");
                }
            }
        }

        // One conversion context is shared by every class and every context of this export,
        // including the leftover by-id exports.
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(em);

        // выбираем данные по каждому контексту репликации и собираем всё в один экспорт
        for (ReplicationContext replicationContext : replicationResult.getAllContexts()) {
            // When the map already holds a set for this context, that same set is used and
            // receives the snapshot classes, so the map entry itself is extended.
            Set<Class<? extends CachedEntity>> needSelectClassesSet =
                    needSelectClassesFromDB.get(replicationContext) == null ?
                            Sets.newHashSet() :
                            needSelectClassesFromDB.get(replicationContext);
            needSelectClassesSet.addAll(needSelectClassesFromSnapshot);

            // получаем классы, которые нужно выбрать только из удаленных записей, за исключением выбираемых полностью
            var onlyDeletedSelectClasses = onlyDeletedEntitySelect.get(replicationContext) == null
                    ? Sets.<Class<? extends CachedEntity>>newHashSet()
                    : Sets.difference(onlyDeletedEntitySelect.get(replicationContext), needSelectClassesSet);

            for (Class<? extends CachedEntity> replicatedClass : replicatedClasses) {
                // Classes are skipped only in optimized mode. In plain or first-replication-only
                // mode, every class not taken from the snapshot goes to the database, even if the
                // distribution block put it in neither set.
                if (skipLoadNonUpdatedEntities && !needSelectClassesSet.contains(replicatedClass)
                        && !onlyDeletedSelectClasses.contains(replicatedClass)) {
                    logClass(replicatedClass, replicationContext, 0, 0, 0, false);
                    continue;
                }

                // Removing the entry hands the forced ids only to the first context that exports
                // this class; later contexts receive null for it, and the leftover loop no longer
                // sees it.
                Collection<Guid> forceLoadIds = missingEntityIds.remove(replicatedClass);

                long exportStart = System.nanoTime();

                // The chain is built for this context alone; a null criterion means no processor
                // restricts the selection of this class.
                DataProcessorsChain processorsChain = new DataProcessorsChain(processors, replicationContext);
                Criterion exporterCriterion = processorsChain.getCriterion(replicatedClass);

                EntitiesExport<? extends CachedEntity> data = null;

                // если класс берётся из снимка
                if (needSelectClassesFromSnapshot.contains(replicatedClass)) {
                    if (exporterCriterion == null) {
                        Map<Guid, PersistedEntity> snapshotExistingEntities = new HashMap<>();
                        if (entitiesSnapshot.get(replicatedClass) != null) {
                            entitiesSnapshot.get(replicatedClass).forEach(entity -> {
                                snapshotExistingEntities.put(entity.getId(), entity);
                            });
                        }

                        // В любом случае берем мечения на удаление из базки, но множество всех сущностей из снэпшота
                        data = exportDataFromDB(
                                replicatedClass,
                                true,
                                exporterCriterion,
                                forceLoadIds,
                                replicationContext,
                                context
                        );

                        data = new EntitiesExport<>(snapshotExistingEntities, Maps.newHashMap(), data.getDeletedEntities());

                    } else {
                        // Если задан selectionCriterion, то эти классы обрабатывать отдельно с помощью запроса к бд
                        needSelectClassesFromSnapshot.remove(replicatedClass);
                        replicationResult.getAllContexts().forEach(ctx -> needSelectClassesFromDB
                                .computeIfAbsent(ctx, k -> new LinkedHashSet<>())
                                .add(replicatedClass));
                        if (LOG.isTraceEnabled()) {
                            LOG.trace(String.format("There is a select criterion defined for class: %s", replicatedClass.getSimpleName()));
                        }
                    }
                }

                // onlyDeleted is true only for classes in the deletions-only view, which already
                // excludes classes selected in full.
                if (data == null) {
                    data = exportDataFromDB(
                            replicatedClass,
                            onlyDeletedSelectClasses.contains(replicatedClass),
                            exporterCriterion,
                            forceLoadIds,
                            replicationContext,
                            context
                    );
                }

                if (LOG.isTraceEnabled()) {
                    long exportEnd = System.nanoTime();
                    LOG.trace(String.format("Select data time for %s: %sms", replicatedClass.getSimpleName(), Duration.ofNanos(exportEnd - exportStart).toMillis()));
                }

                // logOutOfRangeRevision runs after the merge and throws if the revision manager
                // reports a maximum uncommitted revision below this context's revisionTo.
                existingEntities.putAll(data.getExistingEntities());
                referencedEntities.putAll(data.getMissingReferencedEntities());
                logOutOfRangeRevision(data.getExistingEntities().values(), replicationContext);
                logOutOfRangeRevision(data.getMissingReferencedEntities().values(), replicationContext);

                deletedEntities.addAll(data.getDeletedEntities());
                logClass(replicatedClass, replicationContext, data, needSelectClassesFromSnapshot.contains(replicatedClass));
            }

            // оставшиеся принудительно запрошенные сущности классов вне основного списка выгружаем по идентификаторам
            for (Map.Entry<Class<? extends CachedEntity>, Set<Guid>> entry : missingEntityIds.entrySet()) {
                EntitiesExport<? extends CachedEntity> data = exportDataFromDB(
                        entry.getKey(),
                        false,
                        RestrictionUtils.FALSE_CRITERION,
                        entry.getValue(),
                        replicationContext,
                        context
                );

                existingEntities.putAll(data.getExistingEntities());
                referencedEntities.putAll(data.getMissingReferencedEntities());
                logOutOfRangeRevision(data.getExistingEntities().values(), replicationContext);
                logOutOfRangeRevision(data.getMissingReferencedEntities().values(), replicationContext);

                deletedEntities.addAll(data.getDeletedEntities());
                logClass(entry.getKey(), replicationContext, data, false);
            }
        }

        // The merged collections are passed on in insertion order.
        return new EntitiesExport<>(existingEntities.values(), referencedEntities.values(), deletedEntities);
    }

    /**
     * Compares the two exports by keys only, not by entity content: first the existing entities,
     * then the missing referenced ones, then the deletion records. The first set that differs
     * throws, with "missing" listing what only the old export has and "additional" what only the
     * new one has. For example, old {a, b} and new {b, c} report a as missing and c as additional.
     * When all three match, the optimized export is returned.
     */
    private EntitiesExport<CachedEntity> validateCompatibility(
            EntitiesExport<CachedEntity> oldExport,
            EntitiesExport<CachedEntity> newExport
    ) {
        {
            Set<Guid> oldExistedKeys = oldExport.getExistingEntities().keySet();
            Set<Guid> newExistedKeys = newExport.getExistingEntities().keySet();

            if (!oldExistedKeys.equals(newExistedKeys)) {
                List<? extends CachedEntity> missingInNewKeys = oldExistedKeys.stream()
                        .filter(key -> !newExistedKeys.contains(key))
                        .map(key -> oldExport.getExistingEntities().get(key))
                        .collect(Collectors.toList());

                List<? extends CachedEntity> missingInOldKeys = newExistedKeys.stream()
                        .filter(key -> !oldExistedKeys.contains(key))
                        .map(key -> newExport.getExistingEntities().get(key))
                        .collect(Collectors.toList());

                throw RestoException.format(
                        "Existing entities of optimized and non optimized export are different: missing %s, additional %s. Some of entities:%n%s",
                        EntityUtil.formatEntitiesCounts(missingInNewKeys),
                        EntityUtil.formatEntitiesCounts(missingInOldKeys),
                        EntityUtil.formatDiffEntities(missingInNewKeys, missingInOldKeys, 100)
                );
            }
        }

        {
            Set<Guid> oldMissingReferencedKeys = oldExport.getMissingReferencedEntities().keySet();
            Set<Guid> newMissingReferencedKeys = newExport.getMissingReferencedEntities().keySet();

            if (!oldMissingReferencedKeys.equals(newMissingReferencedKeys)) {
                List<? extends CachedEntity> missingInNewKeys = oldMissingReferencedKeys.stream()
                        .filter(key -> !newMissingReferencedKeys.contains(key))
                        .map(key -> oldExport.getMissingReferencedEntities().get(key))
                        .collect(Collectors.toList());

                List<? extends CachedEntity> missingInOldKeys = newMissingReferencedKeys.stream()
                        .filter(key -> !oldMissingReferencedKeys.contains(key))
                        .map(key -> newExport.getMissingReferencedEntities().get(key))
                        .collect(Collectors.toList());

                throw RestoException.format(
                        "Missing referenced entities of optimized and non optimized export are different: missing %s, additional %s. Some of entities:%n%s",
                        EntityUtil.formatEntitiesCounts(missingInNewKeys),
                        EntityUtil.formatEntitiesCounts(missingInOldKeys),
                        EntityUtil.formatDiffEntities(missingInNewKeys, missingInOldKeys, 100)
                );
            }
        }

        {
            Set<DeletedEntityInfo> oldDeletedEntities = oldExport.getDeletedEntities();
            Set<DeletedEntityInfo> newDeletedEntities = newExport.getDeletedEntities();

            if (!oldDeletedEntities.equals(newDeletedEntities)) {
                // Deletion records have no entity, so Entity.create builds one from the record's
                // type and id; this lets the same counting and diff formatters be used for all
                // three checks.
                List<? extends CachedEntity> missingInNewKeys = oldDeletedEntities.stream()
                        .filter(key -> !newDeletedEntities.contains(key))
                        .map(key -> (CachedEntity) Entity.create(key.getEntityType(), key.getDeletedEntityId()))
                        .collect(Collectors.toList());

                List<? extends CachedEntity> missingInOldKeys = newDeletedEntities.stream()
                        .filter(key -> !oldDeletedEntities.contains(key))
                        .map(key -> (CachedEntity) Entity.create(key.getEntityType(), key.getDeletedEntityId()))
                        .collect(Collectors.toList());

                throw RestoException.format(
                        "Deleted entities of optimized and non optimized export are different: missing %s, additional %s. Some of entities:%n%s",
                        EntityUtil.formatEntitiesCounts(missingInNewKeys),
                        EntityUtil.formatEntitiesCounts(missingInOldKeys),
                        EntityUtil.formatDiffEntities(missingInNewKeys, missingInOldKeys, 100)
                );
            }
        }

        return newExport;
    }

    /**
     * Flattens the registry subclasses of all requested classes, drops repeats with distinct (the
     * first occurrence keeps its place) and removes abstract classes, so only concrete classes
     * reach the selection.
     */
    @NotNull
    private List<Class<? extends CachedEntity>> getSubclasses(@NotNull List<Class<? extends CachedEntity>> replicatedClasses) {
        return replicatedClasses.stream()
                .map(classesRegistry::getSubClasses)
                .flatMap(Collection::stream)
                .distinct()
                .filter(cls -> !Modifier.isAbstract(cls.getModifiers()))
                .collect(Collectors.toList());
    }

    /**
     * Разобрать запрошенные отсутствующие сущности по классам
     *
     * @param missingEntities список отсутствующих элементов
     * @return таблица: тип сторимого элемента - идентификатор элемента
     */
    @NotNull
    public Map<Class<? extends CachedEntity>, Set<Guid>> parseMissingEntitiesIds(@Nullable Collection<CachedEntityInfo> missingEntities) {
        // Builds a map from class to ids, with both levels in insertion order. Duplicate ids for a
        // class collapse in the LinkedHashSet. A null input gives an empty map.
        Map<Class<? extends CachedEntity>, Set<Guid>> missingEntityIds = new LinkedHashMap<>();

        if (missingEntities == null) {
            // выходим здесь потому что дальше с нуловым значением не работаем
            return missingEntityIds;
        }

        // The limit applies to the whole request: with a limit of 500, a request for 501 entities
        // yields an empty map rather than the first 500.
        int limit = this.restoProperties.getReplicationReferencedEntitiesLimit();
        if (missingEntities.size() > limit) {
            LOG.info.format("Ignoring request to force export of %d referenced entities by their ids: configured limit %d exceeded", missingEntities.size(), limit);
            return missingEntityIds;
        }

        for (CachedEntityInfo info : missingEntities) {
            // A null result means the name is not known to this resolver; such entries and
            // non-CachedEntity classes are logged and left out instead of failing the whole
            // request.
            Class clazz = classResolver.forNameNonStrict(info.getClassName());
            if (clazz == null) {
                // Вероятно на станции версия новее
                LOG.warn.format("There is no class %s in current release. Entity will be not exported: %s",
                        info.getClassName(), info);
                continue;
            }
            if (!CachedEntity.class.isAssignableFrom(clazz)) {
                // Не ожидаем такое, но на всякий случай
                LOG.warn.format("Class %s is not replicatable. Entity will be not exported: %s",
                        info.getClassName(), info);
                continue;
            }

            // Only classes covered by the departmentable filters or by the allowlist are kept;
            // when both lists are empty, no forced ids are ever accepted.
            if (isReferenceReplicationAllowed(clazz)) {
                missingEntityIds.computeIfAbsent(
                        clazz,
                        name -> new LinkedHashSet<>()).add(info.getEntityId()
                );
            } else {
                // Класс не разрешён для репликации по ссылке - запрос на его экспорт пропускаем
                LOG.warn.format("Class %s is neither Departmentable nor white-listed for replication by ID. Entity will be not exported: %s",
                        info.getClassName(), info);
            }
        }

        return missingEntityIds;
    }

    /**
     * isAssignableFrom matches the listed class itself and any of its subclasses, in either of the
     * two lists.
     */
    private boolean isReferenceReplicationAllowed(Class<?> clazz) {
        return departmentableClasses.stream().anyMatch(dc -> dc.isAssignableFrom(clazz)) ||
            replicationByReferenceAllowedClasses.stream().anyMatch(rc -> rc.isAssignableFrom(clazz));
    }

    /**
     * First throws if the revision manager's maximum uncommitted revision is below the context's
     * revisionTo. Entities are then split into two groups. Example with revisionTo 200 and a
     * maximum uncommitted revision of 210: revision 215 goes to the warning group, 205 to the
     * debug group, and 200 to neither. The revision manager is queried on every call.
     */
    private void logOutOfRangeRevision(Collection<? extends CachedEntity> entities, ReplicationContext replicationContext) {
        long revisionMaxUncommitted = revisionManager.getMaxUncommittedRevision();
        long revisionToWhenExportStarted = replicationContext.getRevisionTo();
        if (revisionMaxUncommitted < revisionToWhenExportStarted) {
            throw RestoException.format("Revision went backwards? Current 'last uncommitted' revision is less than export start: %d < %d",
                    revisionMaxUncommitted, revisionToWhenExportStarted);
        }
        List<CachedEntity> afterLastFlush = new ArrayList<>();
        List<CachedEntity> afterExportStart = new ArrayList<>();
        for (CachedEntity entity : entities) {
            if (entity.getRevision() > revisionMaxUncommitted) {
                afterLastFlush.add(entity);
            } else if (entity.getRevision() > revisionToWhenExportStarted) {
                afterExportStart.add(entity);
            }
        }
        if (!afterLastFlush.isEmpty()) {
            LOG.warn.format(
                    "Some exported entities have revision greater than current database revision. " +
                            "It may indicate an error leading to replication failures on receiving side. " +
                            "Such entities would be included in each replication result until this database catches up. %s",
                    logOutOfRangeRevisionFormatDetails(afterLastFlush, revisionToWhenExportStarted, revisionMaxUncommitted)
            );
        }
        if (!afterExportStart.isEmpty() && LOG.isDebugEnabled()) {
            // такие сущности попадут и в следующий результат репликации
            LOG.debug.format(
                    "Some exported entities have revision greater than database revision on replication export start. " +
                            "Such entities would be included again in next replication result to ensure database consistency on receiving side. %s",
                    logOutOfRangeRevisionFormatDetails(afterExportStart, revisionToWhenExportStarted, revisionMaxUncommitted)
            );
        }
    }

    /**
     * Min and max fall back to null for an empty list, but both callers pass only non-empty lists;
     * only the first SPAM_MAX_COUNT entities are printed, one per line.
     */
    private String logOutOfRangeRevisionFormatDetails(@NotNull List<CachedEntity> entities, long revisionToWhenExportStarted, long revisionLastFlushed) {
        return String.format("Replication export started at: %d. Current database revision: %d. Entities (revisions: %d..%d): %s%n%s",
                revisionToWhenExportStarted,
                revisionLastFlushed,
                entities.stream().map(CachedEntity::getRevision).min(Integer::compareTo).orElse(null),
                entities.stream().map(CachedEntity::getRevision).max(Integer::compareTo).orElse(null),
                EntityUtil.formatEntitiesCounts(entities),
                entities.stream().limit(SPAM_MAX_COUNT).map(Entity::toString).collect(Collectors.joining(System.lineSeparator())));
    }

    /**
     * Delegates with the sizes of the three parts of the export.
     */
    private void logClass(Class<? extends CachedEntity> replicatedClass, ReplicationContext replicationContext, EntitiesExport<? extends CachedEntity> data, boolean fromEntityManager) {
        logClass(replicatedClass, replicationContext, data.getExistingEntities().size(), data.getMissingReferencedEntities().size(), data.getDeletedEntities().size(), fromEntityManager);
    }

    private void logClass(Class<? extends CachedEntity> replicatedClass, ReplicationContext replicationContext, int existedCount, int referencedCount, int deletedCount, boolean fromEntityManager) {
        // A class with nothing selected is logged at TRACE and any other at DEBUG. The message is
        // built only when that level is enabled, and the callcenter suffix appears only for a
        // CallCenterReplicationResultInternal context with a non-null target department.
        Level level = existedCount == 0 && referencedCount == 0 && deletedCount == 0 ? Level.TRACE : Level.DEBUG;
        if (LOG.isEnabledFor(level)) {
            boolean replicatingAdditionalEntitiesToCallcenter = replicationContext instanceof ReplicationResult.CallCenterReplicationResultInternal;
            DepartmentEntity targetDepartment = replicationContext.getTargetDepartmentForCriteria();
            LOG.log(
                    level,
                    String.format(
                            "Entities selected for %s%s: %d live, %d referenced and %d deleted (from %s)",
                            replicatedClass.getSimpleName(),
                            (replicatingAdditionalEntitiesToCallcenter && targetDepartment != null ? String.format(" as for callcenter's department [%s]", targetDepartment.getId()) : ""),
                            existedCount,
                            referencedCount,
                            deletedCount,
                            fromEntityManager ? "EntityManager" : "db"
                    )
            );
        }
    }

    /**
     * Получить экспорт событий
     *
     * @param replicationContext контекст экспорта
     * @return экспорт данных (найденные объекты и найденные по запросу отсутствующие)
     */
    public EntitiesExport<UserEvent> getEventsExport(ReplicationContext replicationContext) {
        // Events always use the non-deletion exporter. Selection is limited to the event types the
        // config lists, and the forced-id set passed is a new empty one. Any exception from the
        // exporter is wrapped in a RuntimeException.
        DataExporter<UserEvent> exporter = getExporterForClass(UserEvent.class, false);
        Collection<String> eventTypes = replicationContext.getReplicationConfig().getEventsToReplicate();
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(em);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Getting data from exporter: " + exporter);
        }
        try {
            return exporter.getExportedData(
                    PropertyValuesAllowedRaw.ofLegacy((Property) UserEvent.EVENT_TYPE).isIn(eventTypes),
                    new LinkedHashSet<>(),
                    "this",
                    replicationContext,
                    context
            );

        } catch (Exception e) {
            throw new RuntimeException("Failed to events export data for", e);
        }
    }

    /**
     * Picks the exporter per call and wraps any exception, runtime ones included, in a
     * RuntimeException naming the class, so the first failing class aborts the whole export.
     */
    private <T extends CachedEntity> EntitiesExport<T> exportDataFromDB(
            @NotNull Class<T> replicatedClass,
            boolean onlyDeleted,
            @Nullable Criterion exporterCriterion,
            @Nullable Collection<Guid> forceExportIds,
            ReplicationContext replicationContext,
            UpdatableConversionContext context
    ) {
        DataExporter<T> exporter = getExporterForClass(replicatedClass, onlyDeleted);
        try {
            return exporter.getExportedData(
                    exporterCriterion,
                    forceExportIds,
                    "this",
                    replicationContext,
                    context
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to export data for " + replicatedClass, e);
        }
    }

    /**
     * Only the exact CorporatedEntity class, compared with ==, gets
     * AddDepartmentParentDataExporter, and onlyDeleted is ignored for it. Its subclasses and every
     * other class use ClassDescriptionDataExporter. The method is protected, so a subclass can
     * override the choice.
     */
    protected <T extends CachedEntity> DataExporter<T> getExporterForClass(Class<T> replicatedClass, boolean onlyDeleted) {
        return replicatedClass == CorporatedEntity.class ?
                new AddDepartmentParentDataExporter<>(replicatedClass) :
                new ClassDescriptionDataExporter<>(replicatedClass, onlyDeleted);
    }
}
