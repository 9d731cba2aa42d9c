/*
 * Carries one replication batch between a source and a target server node: the revision range, the
 * serialized update items, the model change set they are written against, and per-import scratch
 * state that data processors use. On the sending side, setEntitiesExport turns an EntitiesExport
 * into update items, downgrading them through the model adapter in a chain edition. On the
 * receiving side, readEntitiesExport turns the items back into entities, upgrading them first.
 * When preloading is enabled and needed, the read throws ReplicationPreloadRequiredException; once
 * setLoadedEntities has supplied a map, a later read takes the injection branch instead. For a
 * call-center target, the factory also adds one inner context per slave department, and each inner
 * context delegates almost everything to this object.
 */
package resto.replication;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Transient;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.RestoProperties;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesExport;
import resto.db.EntitiesReferenceChecker;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.UpdatableConversionContext;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.metadata.ClassesRegistry;
import resto.replication.processor.DataProcessorsChain;
import resto.utils.DateUtils;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;

/**
 * Serves both as the exchanged data object and as the ReplicationContext that processors see
 * during import; the inner CallCenterReplicationResultInternal contexts share its sets, flags and
 * context variables through delegation.
 */
@DataClass
@SuppressWarnings("unchecked")
public class ReplicationResult implements ReplicationContext {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** С какой ревизии производилось чтение данных */
    private int revisionFrom;
    /** На какой ревизии процесс чтения данных завершился */
    private int revisionTo;
    /** Дата, с которой производилось чтение данных */
    @Nullable private Date dateFrom;

    /** Обновляемые сущности */
    @NotNull @org.jetbrains.annotations.NotNull private List<EntitiesUpdateItem> updateItems;
    /** Сущности, на которые ссылаются обновляемые сущности, но которые не попали в updateItems */
    @DefaultNull @Nullable private List<EntitiesUpdateItem> missingReferencedItems;
    /** Ссылка на конфигурацию репликации */
    @org.jetbrains.annotations.NotNull private ByValue<ReplicationConfig> config;
    /** Источник и приемник реплицируемых данных */
    @NotNull @org.jetbrains.annotations.NotNull private SourceTargetPair sourceTargetPair;
    /** Набор идентификаторов изменений модели */
    @NotNull @org.jetbrains.annotations.NotNull private final Set<String> modelChangeSet;
    /** Данные об отсутствующих сущностях */
    @Transient @org.jetbrains.annotations.NotNull private final Set<CachedEntityInfo> missingEntitiesInfo;
    /** Сущности, которые следует дополнительно удалить */
    @Transient @org.jetbrains.annotations.NotNull private final Set<CachedEntity> additionalDeletedEntities;

    /** Набор переменных для хранения на уровне контекста импорта (узлу не передаётся) **/
    @Transient private final transient Map<Object, Object> contextVariables;

    /** Дополнительные контексты импорта для call-center-slave у определённых подразделений **/
    @Transient @NotNull private final Collection<ReplicationContext> callCenterSlaveContextsPerDepartment;

    /** Предварительно загруженные сущности (после preload) **/
    @Transient @Nullable private Map<Guid, CachedEntity> loadedEntities;
    /** Признак того, что уже была выполнена проверка сущностей в БД **/
    @Transient
    private boolean alreadyCheckedEntitiesInDb;
    /**
     * Shared with every inner call-center context, because they read and write it through the
     * outer object; it starts false in both constructors.
     */
    @Transient
    private boolean needCheckIseWithDiscountsInDb;
    /**
     * Ids of ItemSaleEvent objects already handled; the lookup is by id, so two distinct instances
     * with the same id count as one processed event.
     */
    @Transient
    private Set<Guid> iseProcessedByItemSaleEventDiscountProcessor;

    /** Признак повторного применения репликации **/
    @Transient
    private boolean repeatIncomingReplication;
    /** Признак повторного экспорта данных **/
    @Transient
    private boolean dataExportRepeated;

    // ------------------------- filtration ---------------------

    /** Target department ids for filtering */
    private final Set<Guid> targetDepartmentsForFiltering;

    /**
     * Filled only by createReplicationResultForSpecifiedModelChangeSet, with the batch's
     * revisionTo for each slave department (not that department's incoming revision); it stays
     * empty, not null, for every other target.
     */
    @DefaultNull
    @Nullable
    private final Map<Guid, Integer> additionalDepartmentsRevisions;

    /**
     * Every collection starts empty and mutable, while config and sourceTargetPair stay null until
     * something fills them, so getReplicationConfig and toString need config to be set first.
     */
    @ConstructorWithoutArgs
    protected ReplicationResult() {
        updateItems = Lists.newArrayList();
        missingReferencedItems = Lists.newArrayList();
        modelChangeSet = Sets.newHashSet();
        missingEntitiesInfo = Sets.newHashSet();
        additionalDeletedEntities = Sets.newHashSet();
        contextVariables = Maps.newHashMap();
        callCenterSlaveContextsPerDepartment = new ArrayList<ReplicationContext>();
        loadedEntities = null;
        alreadyCheckedEntitiesInDb = false;
        needCheckIseWithDiscountsInDb = false;
        iseProcessedByItemSaleEventDiscountProcessor = new HashSet<Guid>();
        repeatIncomingReplication = false;
        dataExportRepeated = false;
        targetDepartmentsForFiltering = Sets.newHashSet();
        additionalDepartmentsRevisions = new HashMap<>();
        sourceTargetPair = null;
        config = null;
    }

    /**
     * modelChangeSet and missingEntitiesInfo are copied into this object's own sets, so later
     * changes to the caller's collections do not reach this result; config is wrapped in ByValue
     * and unwrapped by getReplicationConfig.
     */
    protected ReplicationResult(int revisionFrom,
                                int revisionTo,
                                @org.jetbrains.annotations.NotNull ReplicationConfig config,
                                @org.jetbrains.annotations.NotNull SourceTargetPair sourceTargetPair,
                                @org.jetbrains.annotations.NotNull Set<String> modelChangeSet,
                                @org.jetbrains.annotations.NotNull Collection<CachedEntityInfo> missingEntitiesInfo)
    {
        this.updateItems = Lists.newArrayList();
        this.missingReferencedItems = Lists.newArrayList();
        this.modelChangeSet = Sets.newHashSet();
        this.missingEntitiesInfo = Sets.newHashSet();
        this.additionalDeletedEntities = Sets.newHashSet();
        this.contextVariables = Maps.newHashMap();
        callCenterSlaveContextsPerDepartment = new ArrayList<ReplicationContext>();
        loadedEntities = null;
        alreadyCheckedEntitiesInDb = false;
        needCheckIseWithDiscountsInDb = false;
        iseProcessedByItemSaleEventDiscountProcessor = new HashSet<Guid>();
        repeatIncomingReplication = false;
        dataExportRepeated = false;
        targetDepartmentsForFiltering = Sets.newHashSet();
        this.additionalDepartmentsRevisions = new HashMap<Guid, Integer>();

        this.revisionFrom = revisionFrom;
        this.revisionTo = revisionTo;
        this.sourceTargetPair = sourceTargetPair;
        this.config = new ByValue<>(config);
        this.modelChangeSet.addAll(modelChangeSet);
        // For a non-chain target, its RMS department id seeds the filter set; for a chain node the
        // set stays empty and getTargetDepartmentsForFiltering falls back to the target's single
        // department.
        if (!sourceTargetPair.getTarget().isChainNode()) {
            targetDepartmentsForFiltering.add(sourceTargetPair.getTarget().getRmsDepartment().getId());
        }
        this.missingEntitiesInfo.addAll(missingEntitiesInfo);
    }

    /**
     * Uses the model change set currently reported by DataReplicator and no missing-entity info;
     * only the main revision is taken from revisionFrom, so any additional department revisions in
     * it are ignored here.
     */
    public static ReplicationResult createReplicationResultForCurrentModel(RevisionConfig revisionFrom, int revisionTo,
                                                                           @org.jetbrains.annotations.NotNull ReplicationConfig config,
                                                                           @org.jetbrains.annotations.NotNull SourceTargetPair sourceTargetPair)
    {
        return new ReplicationResult(revisionFrom.getMainRevisionFrom(), revisionTo, config, sourceTargetPair,
                RestoServiceLocator.get(DataReplicator.class).getCurrentModelChangeSet(),
                Collections.<CachedEntityInfo>emptySet()
        );
    }

    public static ReplicationResult createReplicationResultForSpecifiedModelChangeSet(RevisionConfig revisionFrom,
                                                                                      int revisionTo,
                                                                                      @org.jetbrains.annotations.NotNull ReplicationConfig config,
                                                                                      @org.jetbrains.annotations.NotNull SourceTargetPair sourceTargetPair,
                                                                                      Set<String> modelChangeSet,
                                                                                      @Nullable Collection<CachedEntityInfo> missingEntitiesInfo
    ) {
        // A null missingEntitiesInfo is passed on as an empty set, which the constructor copies as
        // nothing.
        ReplicationResult replicationResult = new ReplicationResult(
                revisionFrom.getMainRevisionFrom(), revisionTo, config, sourceTargetPair, modelChangeSet,
                missingEntitiesInfo != null ? missingEntitiesInfo : Collections.<CachedEntityInfo>emptySet());

        ServerNode originatingNode = sourceTargetPair.getTarget();
        // Slave contexts are built only when the target is a non-chain node whose department is a
        // call center. Example: a map {A→10, B→15} with revisionTo 20 yields two inner contexts
        // reading from 10 and 15, a filter set {callCenter, A, B} and
        // additionalDepartmentsRevisions {A→20, B→20}.
        if (!originatingNode.isChainNode() && originatingNode.getRmsDepartment().isCallCenter()) {
            Map<Guid, Integer> slaveDepartmentsRevisionMap = revisionFrom.getAdditionalDepartmentsRevisions();
            if (slaveDepartmentsRevisionMap != null && !slaveDepartmentsRevisionMap.isEmpty()) {
                for (Map.Entry<Guid, Integer> departmentRevisionEntry : slaveDepartmentsRevisionMap.entrySet()) {
                    final Guid dependentDepartmentId = departmentRevisionEntry.getKey();

                    // Created with replicationResult.new so that the inner context is bound to
                    // this result and delegates to its state; its constructor loads the
                    // DepartmentEntity by id through EntityManager.
                    replicationResult.callCenterSlaveContextsPerDepartment.add(replicationResult.new CallCenterReplicationResultInternal(
                            dependentDepartmentId,
                            departmentRevisionEntry.getValue()));
                    replicationResult.targetDepartmentsForFiltering.add(dependentDepartmentId);
                    replicationResult.additionalDepartmentsRevisions.put(dependentDepartmentId, revisionTo);
                }
            }
        }

        return replicationResult;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public ReplicationConfig getReplicationConfig() {
        return config.value();
    }

    @Override
    public int getRevisionFrom() {
        return revisionFrom;
    }

    public void setRevisionFrom(int revisionFrom) {
        this.revisionFrom = revisionFrom;
    }

    @Override
    public int getRevisionTo() {
        return revisionTo;
    }

    public void setRevisionTo(int revisionTo) {
        this.revisionTo = revisionTo;
    }

    /**
     * Both passes below share one conversion context, and deleted entries from both go into the
     * same deletedEntities list. Missing-referenced items land in referencedEntities, and update
     * items land in existingEntities.
     */
    @Transactional
    public EntitiesExport<CachedEntity> readEntitiesExport(@org.jetbrains.annotations.NotNull final DataProcessorsChain processorsChain,
                                                           @org.jetbrains.annotations.NotNull final RestoLogger logger) {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(em);

        // возвращаемые значения импорта
        List<CachedEntity> existingEntities    = new ArrayList<CachedEntity>(updateItems.size());
        List<CachedEntity> referencedEntities  = new ArrayList<CachedEntity>();
        List<DeletedEntityInfo> deletedEntities = new ArrayList<DeletedEntityInfo>();

        if (CollectionUtils.isNotEmpty(missingReferencedItems)) {
            // Сначала читаются сущности, на которые ссылаются импортируемые сущности,
            // но которые отсутствуют среди импортируемых
            readEntitiesExport(context, referencedEntities, deletedEntities, missingReferencedItems);
        }

        readEntitiesExport(context, existingEntities, deletedEntities, updateItems);

        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        boolean preloadEnabled = restoProperties.isReplicationEntitiesPreloadEnabled();
        if (preloadEnabled) {
            final Set<String> preloadForced = restoProperties.getReplicationEntitiesPreloadForced();
            // First read with preloading enabled: collect the entities whose classes need
            // preloading. A non-empty result aborts the read with an exception that carries those
            // entities and an identity-based snapshot of the still-uninitialized ones.
            if (loadedEntities == null) {
                Set<CachedEntity> preloadEntities = ReplicationHelper.getPreloadEntities(context, replicatedClass -> {
                    // A class is forced when the setting lists either its Java class name or its
                    // ClassesRegistry name, so either form in the property matches.
                    boolean isForced = preloadForced.contains(replicatedClass.getName())
                            || preloadForced.contains(classesRegistry.getName(replicatedClass));
                    if (isForced) {
                        logger.debug.format("Preload of all encountered entities of class %s was forced by "
                                + "server settings: replication-entities-preload-enabled=%s",
                                classesRegistry.getName(replicatedClass),
                                String.join(", ", preloadForced));
                    }

                    // Without forcing, the processors chain decides per class whether preloading
                    // is required.
                    return isForced || processorsChain.isPreloadRequired(replicatedClass, logger);
                });
                if (!preloadEntities.isEmpty()) {
                    throw new ReplicationPreloadRequiredException(preloadEntities,
                            new IdentityHashSet<CachedEntity>(context.getUninitializedEntities()), logger);
                }
            } else {
                // Read after setLoadedEntities: the preloaded entities go into the entity manager
                // and are injected into the context instead of being looked up again.
                LOG.debug("Proceeding import after entities preload");
                em.putNonCachedEntities(loadedEntities);
                ReplicationHelper.injectEntitiesToContext(context, loadedEntities);
            }
        }

        //Проверим, что в контексте не осталось неинициализированных сущностей
        if (!context.getUninitializedEntities().isEmpty()) {
            // Reached when references stay unresolved after deserialization, including when
            // preloading is disabled.
            LOG.warn.format(
                    "There are uninitialized entities after deserialization, reference check will probably fail: %s",
                    context.getUninitializedEntities());
            // Entities created by this read count as valid targets only if they were initialized;
            // identity sets keep equal but distinct instances apart.
            final Set<CachedEntity> allowedEntities = new IdentityHashSet<CachedEntity>(context.getCreatedEntities());
            allowedEntities.removeAll(context.getUninitializedEntities());
            // Checks the references of both the imported entities and the missing-referenced ones
            // against that allowed set.
            RestoServiceLocator.get(EntitiesReferenceChecker.class)
                    .validateAfterDeserialization(Iterables.concat(existingEntities, referencedEntities), allowedEntities);
        }

        // Missing-referenced entities are returned in the second position, separately from the
        // imported ones.
        return new EntitiesExport<CachedEntity>(existingEntities, referencedEntities, deletedEntities);
    }


    /**
     * Преобразует коллекцию элементов обновления {@link EntitiesUpdateItem} в список десериализованных сущностей
     * {@link CachedEntity} и в список удаленных сущностей {@link DeletedEntityInfo}. Элементы, класс сущности
     * которых не найден, пропускаются.
     *
     * @param context            текущий контекст десериализации
     * @param existingEntities   список, в который следует поместить существующие сущности {@link CachedEntity}
     * @param deletedEntities    список, в который следует поместить удаленные сущности {@link DeletedEntityInfo}
     * @param importingItems     коллекция элементов обновления {@link EntitiesUpdateItem} для десериализации.
     */
    private void readEntitiesExport(UpdatableConversionContext context, List<CachedEntity> existingEntities,
                                    List<DeletedEntityInfo> deletedEntities, List<EntitiesUpdateItem> importingItems) {

        // Items are handled in list order, and each one is either read into existingEntities,
        // recorded as deleted, or skipped.
        for (EntitiesUpdateItem updateItem : importingItems) {

            // Обновляем XML'ки сущностей только в том случае, когда у нас сетевая редакция
            if (EditionManager.INSTANCE.current().isChain()) {
                // Поднимаем XML сущности до текущей модели
                if (!updateItem.isDeleted() && !updateItem.isXmlUpgraded()) {
                    RestoServiceLocator.get(DataReplicator.class).getReplicationModelAdapter().upgrade(
                            updateItem, modelChangeSet);
                    // The flag stops a second read of the same items, for example after a preload
                    // round, from upgrading the XML again.
                    updateItem.setXmlUpgraded(true);
                }
            }

            // This runs before the deleted check, so an item whose class is not known here is
            // dropped even when it is a deletion.
            Class<? extends CachedEntity> cls = updateItem.tryGetEntityClass();
            if (cls == null) {
                LOG.info(String.format("Incoming entity class not found: %s[%s], IGNORED XML: %s",
                        updateItem.getType(), updateItem.getId(), updateItem.getXml()));
                continue; //Класс сущности не существует в текущей версии
            }

            if (!updateItem.isDeleted()) {
                CachedEntity entity = updateItem.readEntity(context, cls,
                        EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
                existingEntities.add(entity);
            } else {
                // A raw Class cast is used to satisfy DeletedEntityInfo's generic constructor.
                deletedEntities.add(new DeletedEntityInfo((Class) cls, updateItem.getId()));
            }
        }
    }

    /**
     * Maps one export element to an update item. A CachedEntity becomes a live item, downgraded to
     * this result's modelChangeSet in a chain edition; a DeletedEntityInfo becomes a deleted item.
     * Null input throws IllegalStateException, and any other type throws ClassCastException.
     */
    private EntitiesUpdateItem serializeAndDowngrade(Object o) {
        if(o == null) {
            throw new IllegalStateException("Attempt to export null object");
        } else if (o instanceof CachedEntity) {
            CachedEntity e = (CachedEntity) o;
            EntitiesUpdateItem updateItem = EntitiesUpdateItem.newLiveItemWithUserPasswordHash(e);
            if (EditionManager.INSTANCE.current().isChain()) {
                RestoServiceLocator.get(DataReplicator.class).getReplicationModelAdapter().downgrade(
                        updateItem, modelChangeSet);
            }
            return updateItem;
        } else if (o instanceof DeletedEntityInfo) {
            DeletedEntityInfo entityInfo = (DeletedEntityInfo) o;
            return EntitiesUpdateItem.newDeletedItem(entityInfo);
        } else {
            throw new ClassCastException("Cannot serialize " + o.getClass().getName());
        }
    }

    /**
     * Заполняет updateItems и missingReferencedItems сериализованными (и, для сетевой редакции, пониженными до
     * модели приемника) существующими, удаленными и недостающими связанными сущностями из entities.
     * @param entities сущности для сериализации
     */
    public void setEntitiesExport(EntitiesExport<? extends CachedEntity> entities) {
        // Replaces the previous list rather than appending to it: existing entities come first,
        // then deletions, all in stream order.
        this.updateItems = Stream.concat(entities.getExistingEntities().values().stream(),
                entities.getDeletedEntities().stream())
                .map(this::serializeAndDowngrade)
                .collect(Collectors.toList());
        // After this call missingReferencedItems is always a list, which is empty when the export
        // has no missing references.
        this.missingReferencedItems = entities.getMissingReferencedEntities().values().stream()
                .map(this::serializeAndDowngrade)
                .collect(Collectors.toList());
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public SourceTargetPair getSourceTargetPair() {
        return sourceTargetPair;
    }

    public void setSourceTargetPair(@org.jetbrains.annotations.NotNull SourceTargetPair sourceTargetPair) {
        this.sourceTargetPair = sourceTargetPair;
    }

    @Nullable
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@Nullable Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    /**
     * Counts updateItems only, so deletions are included and missing-referenced items are not.
     */
    public int getEntitiesCount() {
        return updateItems.size();
    }

    @org.jetbrains.annotations.NotNull
    public List<EntitiesUpdateItem> getUpdateItems() {
        // A read-only view; setEntitiesExport swaps the underlying list, so a view taken earlier
        // keeps showing the old items.
        return Collections.unmodifiableList(updateItems);
    }

    @Nullable
    public List<EntitiesUpdateItem> getMissingReferencedItems() {
        // Returned as stored, so it may be null and is not wrapped read-only.
        return missingReferencedItems;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<CachedEntityInfo> getMissingEntitiesInfo() {
        // The live mutable set is returned, and inner contexts return this same set.
        return missingEntitiesInfo;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<CachedEntity> getAdditionalDeletedEntities() {
        // Inner contexts delegate here, so additions made through any context land in this one
        // set.
        return additionalDeletedEntities;
    }

    public void addAdditionalDeletedEntities(Collection<? extends CachedEntity> entitiesToDelete) {
        additionalDeletedEntities.addAll(entitiesToDelete);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<String> getModelChangeSet() {
        return Collections.unmodifiableSet(modelChangeSet);
    }

    /**
     * Lazily creates one value per owner key and caches it for the whole import. The factory
     * always receives this outer object, even when the call comes through an inner context, and a
     * factory that returns null is called again on the next lookup.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getContextLocal(Object owner, Function<ReplicationContext, T> factoryFunction) {
        T value = (T)contextVariables.get(owner);
        if (value == null) {
            value = factoryFunction.apply(this);
            contextVariables.put(owner, value);
        }
        return value;
    }

    /**
     * Возвращает подразделение для которого проходит репликация, чтобы уметь фильтровать данные.
     */
    @Override
    @Nullable
    public DepartmentEntity getTargetDepartmentForCriteria() {
        // Returns null when the target node has no single department.
        return getSourceTargetPair().getTarget().getSingleDepartmentOrNull();
    }

    /**
     * Возвращает идентификаторы подразделений, по которым следует фильтровать данные.
     */
    @Override
    @Nullable
    public Set<Guid> getTargetDepartmentsForFiltering() {
        // Example: for a chain-node target the set is empty, so the result is a new one-element
        // set holding the target's single department id, or null when there is none; otherwise the
        // live field is returned.
        if (targetDepartmentsForFiltering.isEmpty()) {
            final DepartmentEntity department = getTargetDepartmentForCriteria();

            return department == null ? null : Sets.newHashSet(department.getId());
        }

        return this.targetDepartmentsForFiltering;
    }

    @Override
    public boolean isAlreadyCheckedEntitiesInDb() {
        return alreadyCheckedEntitiesInDb;
    }

    public void setAlreadyCheckedEntitiesInDb(boolean alreadyCheckedEntitiesInDb) {
        this.alreadyCheckedEntitiesInDb = alreadyCheckedEntitiesInDb;
    }

    @Override
    public boolean isNeedCheckIseWithDiscountsInDb() {
        return needCheckIseWithDiscountsInDb;
    }

    @Override
    public void setNeedCheckIseWithDiscountsInDb(boolean needCheckIseWithDiscountsInDb) {
        this.needCheckIseWithDiscountsInDb = needCheckIseWithDiscountsInDb;
    }

    @Override
    public void addIseToItemsProcessedByItemSaleEventDiscountProcessor(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
        // Stored by id, so later checks match any instance with the same id.
        iseProcessedByItemSaleEventDiscountProcessor.add(ise.getId());
    }

    @Override
    public boolean isIseAlreadyProcessedByItemSaleEventDiscountProcessor(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
        return iseProcessedByItemSaleEventDiscountProcessor.contains(ise.getId());
    }

    @Nullable
    public Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
        // Empty rather than null for objects built by either constructor.
        return additionalDepartmentsRevisions;
    }

    public Collection<ReplicationContext> getAllContexts() {
        // Hash-set union: this object is iterated first, then the inner contexts, and the returned
        // view cannot be modified; inner contexts keep default identity equality, so none of them
        // merge.
        return Sets.union(Sets.newHashSet((ReplicationContext) this), Sets.newHashSet(callCenterSlaveContextsPerDepartment));
    }

    public Collection<ReplicationContext> getCallCenterSlaveContextsPerDepartment() {
        // The live list, filled only by the call-center factory.
        return callCenterSlaveContextsPerDepartment;
    }

    @Nullable
    public Map<Guid, CachedEntity> getLoadedEntities() {
        return loadedEntities;
    }

    /**
     * A non-null map makes the next readEntitiesExport inject these entities instead of throwing
     * for preloading.
     */
    public void setLoadedEntities(@Nullable Map<Guid, CachedEntity> loadedEntities) {
        this.loadedEntities = loadedEntities;
    }

    public boolean isRepeatReplication() {
        return repeatIncomingReplication;
    }

    @Override
    public void setRepeatReplication(boolean repeatReplication) {
        this.repeatIncomingReplication = repeatReplication;
    }

    @Override
    public boolean isDataExportRepeated() {
        return dataExportRepeated;
    }

    public void setDataExportRepeated(boolean dataExportRepeated) {
        this.dataExportRepeated = dataExportRepeated;
    }

    @Override
    public String toString() {
        // Requires config to be set, since it reads the class count from the unwrapped
        // configuration.
        return String.format("ReplicationResult{%s, config.classes: %d, revisions: %d..%d, updateItems: %d}",
                sourceTargetPair,
                config.value().getClasses().size(),
                revisionFrom, revisionTo,
                updateItems.size()
        );
    }

    /**
     * Context for one slave department of a call center. Only its starting revision and its target
     * department are its own; every other value comes from the enclosing result, and the two
     * repeat flags are fixed at false.
     */
    public class CallCenterReplicationResultInternal implements ReplicationContext {
        private final Integer revision;
        private final DepartmentEntity departmentEntity;

        public CallCenterReplicationResultInternal(Guid depId, Integer revision) {
            this.revision = revision;
            departmentEntity = RestoServiceLocator.get(EntityManager.class).get(DepartmentEntity.class, depId);
        }

        @Override    @org.jetbrains.annotations.NotNull
        public ReplicationConfig getReplicationConfig() {
            return ReplicationResult.this.getReplicationConfig();
        }

        public int getRevisionFrom() {
            // Unboxes the department's stored revision, which came from the RevisionConfig map
            // entry.
            return revision;
        }

        public int getRevisionTo() {
            // Shared end revision: in the example above, department A reads from 10 up to the
            // batch's 20.
            return ReplicationResult.this.getRevisionTo();
        }

        public SourceTargetPair getSourceTargetPair() {
            return ReplicationResult.this.getSourceTargetPair();
        }

        public Date getDateFrom() {
            return ReplicationResult.this.getDateFrom();
        }

        public Set<String> getModelChangeSet() {
            return ReplicationResult.this.getModelChangeSet();
        }

        @Nullable
        public Collection<CachedEntityInfo> getMissingEntitiesInfo() {
            return ReplicationResult.this.getMissingEntitiesInfo();
        }

        @Override    @org.jetbrains.annotations.NotNull
        public Set<CachedEntity> getAdditionalDeletedEntities() {
            return ReplicationResult.this.getAdditionalDeletedEntities();
        }

        public <T> T getContextLocal(Object owner, Function<ReplicationContext, T> factoryFunction) {
            return ReplicationResult.this.getContextLocal(owner, factoryFunction);
        }

        /**
         * Возвращает подразделение для которого проходит репликация, чтобы уметь фильтровать данные.
         */
        @Nullable
        public DepartmentEntity getTargetDepartmentForCriteria() {
            // Its own slave department, loaded at construction, not the call center's department.
            return departmentEntity;
        }

        /**
         * Возвращает список подразделений для которых проходит репликация, чтобы уметь фильтровать данные.
         */
        public Set<Guid> getTargetDepartmentsForFiltering() {
            // Returns the outer filter set with the call center and all slave departments, not
            // just this one.
            return ReplicationResult.this.getTargetDepartmentsForFiltering();
        }

        @Nullable
        public Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
            return ReplicationResult.this.getAdditionalDepartmentsRevisions();
        }

        public Collection<ReplicationContext> getAllContexts() {
            // Only itself, so iterating this context's contexts never reaches its siblings or the
            // outer result.
            return Collections.<ReplicationContext>singletonList(this);
        }

        public boolean isRepeatReplication() {
            // Always false for slave contexts, whatever the outer flag holds.
            return false; // Не поддерживается
        }

        @Override
        public void setRepeatReplication(boolean repeatReplication) {
            // Не поддерживается
        }

        @Override
        public boolean isDataExportRepeated() {
            // Always false, independent of the outer setDataExportRepeated.
            return false; // Не поддерживается
        }

        @Override
        public boolean isAlreadyCheckedEntitiesInDb() {
            // Read-only delegation: the flag can only be changed through the outer setter.
            return ReplicationResult.this.isAlreadyCheckedEntitiesInDb();
        }

        @Override
        public boolean isNeedCheckIseWithDiscountsInDb() {
            return ReplicationResult.this.isNeedCheckIseWithDiscountsInDb();
        }

        @Override
        public void setNeedCheckIseWithDiscountsInDb(boolean needCheckIseWithDiscountsInDb) {
            ReplicationResult.this.setNeedCheckIseWithDiscountsInDb(needCheckIseWithDiscountsInDb);
        }

        @Override
        public void addIseToItemsProcessedByItemSaleEventDiscountProcessor(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            ReplicationResult.this.addIseToItemsProcessedByItemSaleEventDiscountProcessor(ise);
        }

        @Override
        public boolean isIseAlreadyProcessedByItemSaleEventDiscountProcessor(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            return ReplicationResult.this.isIseAlreadyProcessedByItemSaleEventDiscountProcessor(ise);
        }
    }
}
