/*
 * Imports one replication result into the local store within a transaction. importEntities reads
 * the export through a chain of data processors and maps each entity id to the node that last
 * modified it. It turns the accounting period check off for non-chain targets and runs doImport
 * under the modifying-node template. doImport narrows referenced entities to those really new,
 * filters the data, and prepares a per-entity action covering deletions and period checks. It then
 * sorts entities by foreign keys, holds back forward-moving department period dates, and performs
 * every action. After that it runs postprocessors, restores the held dates and calls
 * afterEntitiesProcessed in the same order.
 */
package resto.replication.importer;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.jetbrains.annotations.Nullable;

import resto.MissingReference;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransactionPeriodCheckerAccessor;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.dao.LoadedItemSaleEventsDao;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.chain.corporation.Department;
import resto.config.tableseditor.SavedImage;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.metadata.ForeignKeysHelper;
import resto.replication.ImportEntitiesInClosedPeriodException;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationResult;
import resto.replication.modifyingnode.SpecificModifyingNodeTemplate;
import resto.replication.processor.CurrentPeriodChecker;
import resto.replication.processor.DataProcessor;
import resto.replication.processor.DataProcessorUtil;
import resto.replication.processor.DataProcessorsChain;
import resto.rpc.ServiceMethodCaller;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;
import resto.validate.ValidationWarning;

public class CompositeDataImporter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Processors are copied into an immutable list and postprocessors are wrapped as unmodifiable,
     * so the getters at the end give callers no way to change them.
     */
    private final ImmutableList<DataProcessor<?>> processors;
    private final Collection<ReplicationPostprocessor> postProcessors;
    private final EntityManager entityManager;
    private final HibernateConfiguration hibernateConfiguration;
    private final SpecificModifyingNodeTemplate specificModifyingNodeTemplate;

    public CompositeDataImporter(EntityManager entityManager,
        HibernateConfiguration hibernateConfiguration,
        SpecificModifyingNodeTemplate specificModifyingNodeTemplate,
        Collection<ReplicationPostprocessor> postProcessors,
        Collection<DataProcessor<?>> processors) {
        this.entityManager = entityManager;
        this.hibernateConfiguration = hibernateConfiguration;
        this.specificModifyingNodeTemplate = specificModifyingNodeTemplate;
        this.processors = ImmutableList.copyOf(processors);
        this.postProcessors = Collections.unmodifiableCollection(postProcessors);
    }

    @Transactional
    public void importEntities(ReplicationResult replicationResult) {

        // One chain is built per import and reused to read the export, filter it, decide deletions
        // and perform every action.
        DataProcessorsChain processorsChain = new DataProcessorsChain(processors, replicationResult);

        EntitiesExport<CachedEntity> entitiesExport = replicationResult.readEntitiesExport(processorsChain, LOG);

        EntityUtil.logEntitiesCount(LOG, Level.DEBUG, "Importing entities",
                entitiesExport.getExistingEntities().values());
        EntityUtil.logEntitiesCount(LOG, Level.DEBUG, "Referenced entities",
                entitiesExport.getMissingReferencedEntities().values());

        Guid sourceNodeId = replicationResult.getSourceTargetPair().getSource().getGuid();
        // Built before the import starts, from the export as read, so it covers both existing and
        // referenced entities.
        Function<Guid, Guid> lastModifyNodeFunction = buildLastModifyNodeFunction(entitiesExport, sourceNodeId);

        // Set before the import and reset in finally, so the period check is turned back on even
        // if the import throws; for chain-node targets both calls do nothing.
        setClosedPeriodCheckFlag(replicationResult, true);
        try {
            processImportWithModifyingTemplate(
                    processorsChain, replicationResult, entitiesExport, lastModifyNodeFunction);
        } finally {
            setClosedPeriodCheckFlag(replicationResult, false);
        }

        LOG.debug("Data imported successfully");
    }

    /**
     * Looks up the last modifier recorded for an exported entity id, falling back to the
     * replication's source node. Example: an id exported with last modifier N returns N, while an
     * id not in the export, or exported with a null modifier, returns the source node guid.
     */
    private static Function<Guid, Guid> buildLastModifyNodeFunction(
            EntitiesExport<CachedEntity> entitiesExport,
            Guid sourceNodeId) {

        int size = entitiesExport.getExistingEntities().size()
                + entitiesExport.getMissingReferencedEntities().size();

        Map<Guid, Guid> modifiers = new HashMap<>(size);
        for (CachedEntity e : entitiesExport.getExistingEntities().values()) {
            modifiers.put(e.getId(), e.getLastModifyNode());
        }
        // Referenced entities are put second, so if an id is in both maps its referenced copy's
        // modifier wins.
        for (CachedEntity e : entitiesExport.getMissingReferencedEntities().values()) {
            modifiers.put(e.getId(), e.getLastModifyNode());
        }
        return entityId -> {
            Guid modifier = modifiers.get(entityId);
            if (modifier != null)
                return modifier;
            return sourceNodeId;
        };
    }

    /**
     * disable=true turns the accounting period check off and false turns it back on. Targets that
     * are chain nodes are left untouched.
     */
    private static void setClosedPeriodCheckFlag(ReplicationContext replicationContext, boolean disable) {
        if (!replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            if( LOG.isTraceEnabled() ) LOG.trace( "AccountingTransactionPeriodCheck for replication to RMS " + (disable?"disabled" : "enabled") );
            AccountingTransactionPeriodCheckerAccessor.get().setPeriodCheckDisabled(disable);
        }
    }



	/**
	 * The modifying-node template receives the last-modify function together with the work;
	 * doImport itself runs inside a store session template nested within it.
	 */
	@Transactional
    private void processImportWithModifyingTemplate(DataProcessorsChain processorsChain, ReplicationResult replicationResult,	EntitiesExport<CachedEntity> entitiesExport, Function<Guid, Guid> lastModifyNodeFunction) {
		specificModifyingNodeTemplate.processWith(
			()-> StoreSessionTemplate.create().exec(() -> doImport(processorsChain, replicationResult, entitiesExport)),
			lastModifyNodeFunction);
    }

    @Transactional
	private void doImport(DataProcessorsChain processorsChain, ReplicationResult replicationResult, EntitiesExport<CachedEntity> entitiesExport) {
        // Retain only new entities data

        Map<Guid, MissingReference> missingReferences = retainOnlyNewReferencedEntities(entitiesExport);

        DataProcessorUtil.filterAndProcessData(entitiesExport, processorsChain, LOG);

        // Prepare entities import data, processing CurrentPeriodChecker

        PreparedImportData importData = prepareImportedData(entitiesExport, processorsChain, replicationResult, missingReferences);

        // The action map's keys are copied into a list so they can be reordered, while the map is
        // still used to look up each entity's action.
        List<CachedEntity> entities = Lists.newArrayList(importData.getEntitiesActions().keySet());

        // Both action passes below follow this foreign-key order.
        hibernateConfiguration.getForeignKeysHelper().sortPersistedEntities(entities, true);

        // Department period dates that move forward are held back and applied after import
        Map<Guid, Date> departCloseDates = new HashMap<Guid, Date>();
        Map<Guid, Date> departClosingDates = new HashMap<Guid, Date>();
        // Must run after sorting and before any action, because it rewrites the period dates on
        // incoming Department objects before they are saved.
        Set<Guid> affectedDeps = setupDepartmentPeriodsPostProcess(entities,departCloseDates,departClosingDates);

        // Registered before any action runs so that saves made during the import are validated
        // with this warning suppressed.
        replicationSuppressWarnings();

        for (CachedEntity entity : entities) {
            EntityImportAction action = importData.getEntitiesActions().get(entity);
            try {
                // Any failure is annotated with the entity and action and rethrown, which aborts
                // the rest of the import.
                action.perform(entity, processorsChain);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, action, "perform");
                throw e;
            }
        }

        // Postprocessors see every action already performed, but not the held-back department
        // dates or the afterEntitiesProcessed pass.
        for( ReplicationPostprocessor postProcessor : postProcessors )
            postProcessor.afterReplicationCompleted(importData, replicationResult);

        // Departments now exist locally with their older dates, so the later dates can be applied
        // on top.
        performClosePeriodPostProcess(affectedDeps, departCloseDates, departClosingDates);

        // Second pass over the same sorted list, run only once every entity has been performed and
        // the dates restored.
        for (CachedEntity entity : entities) {
            EntityImportAction action = importData.getEntitiesActions().get(entity);
            try {
                action.afterEntitiesProcessed(entity, processorsChain);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, action, "afterEntitiesProcessed");
                throw e;
            }
        }

        // Filtered-out count is the export size minus the prepared entities, e.g. 120 exported and
        // 100 prepared reports 20 filtered out.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Processing complete. %d objects processed. %d objects filtered out.",
                    entitiesExport.size(), entitiesExport.size() - entities.size()));
        }
	}

    private void replicationSuppressWarnings() {
        // supplier price deviation warnings are always ignored during replication
        ServiceMethodCaller.getValidationContext().getSuppressWarnings().add(
            ValidationWarning.SUPPLIER_PRICE_DEVIATION_LIMIT_EXCEEDED);
    }

    /**
     * For each affected department, loads the saved row with getStrict and sets only the dates
     * recorded for it. A department held back only for its close date keeps its closing date as
     * imported. It then merges and saves.
     */
    private void performClosePeriodPostProcess(
        Set<Guid> affectedDeps,
        Map<Guid, Date> departCloseDates,
        Map<Guid, Date> departClosingDates) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for( Guid depId : affectedDeps )
        {
            Department savedDep = em.getStrict(Department.class, depId);
            if( departCloseDates.get(depId) != null ) {
                savedDep.setPeriodCloseDate(departCloseDates.get(depId));
            }
            if( departClosingDates.get(depId) != null ) {
                savedDep.setPeriodClosingDate(departClosingDates.get(depId));
            }
            savedDep.mergeSaveOrUpdate();
        }
    }

    /**
     * For each incoming department that already exists locally, a period close or closing date
     * later than the stored one is held back. The same holds when the stored date is null. A held
     * date is recorded in the map, the incoming entity is reset to the stored value, and the
     * department is marked affected. Example: stored close date D1 and incoming later D2 give a
     * map entry of D2, the department is imported with D1, and D2 is applied after the import. New
     * departments, null incoming dates, and dates that stay or move back are imported unchanged.
     */
    private Set<Guid> setupDepartmentPeriodsPostProcess(
        List<CachedEntity> entities,
        Map<Guid, Date> departCloseDates,
        Map<Guid, Date> departClosingDates) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Set<Guid> affectedDeps = new HashSet<Guid>();
        for (CachedEntity o : entities)
        {
            if( o instanceof Department)
            {
                Department newDep = (Department)o;
                Department existDep = em.get(Department.class,o.getId());
                // Both date checks use the same rule and may each mark the same department; the
                // set keeps it once.
                if( existDep != null && newDep.getPeriodCloseDate() != null &&
                    ( existDep.getPeriodCloseDate() == null || existDep.getPeriodCloseDate().compareTo(newDep.getPeriodCloseDate()) < 0 ) )
                {
                    departCloseDates.put(existDep.getId(), newDep.getPeriodCloseDate());
                    newDep.setPeriodCloseDate(existDep.getPeriodCloseDate());
                    affectedDeps.add(existDep.getId());
                }
                if( existDep != null && newDep.getPeriodClosingDate() != null &&
                    ( existDep.getPeriodClosingDate() == null || existDep.getPeriodClosingDate().compareTo(newDep.getPeriodClosingDate()) < 0 ) )
                {
                    departClosingDates.put(existDep.getId(), newDep.getPeriodClosingDate());
                    newDep.setPeriodClosingDate(existDep.getPeriodClosingDate());
                    affectedDeps.add(existDep.getId());
                }
            }
        }
        return affectedDeps;
    }

    @Transactional
    private PreparedImportData prepareImportedData(
            EntitiesExport<CachedEntity> entitiesExport,
            DataProcessorsChain processorsChain,
            ReplicationContext replicationContext,
            Map<Guid, MissingReference> missingReferences) {

        // Deleted entities
        Set<CachedEntity> deletionProhibited = Sets.newHashSet();
        Set<CachedEntity> processedDeletedEntities = Sets.newHashSet();
        Set<Guid> processedDeletedEntitiesIds = Sets.newHashSet();
        for (DeletedEntityInfo deletedEntityInfo : entitiesExport.getDeletedEntities()) {
            CachedEntity entityToDelete = getEntityToDelete(deletedEntityInfo);
            if (entityToDelete != null) {
                boolean deletionAllowed = processorsChain.isDeletionAllowed(entityToDelete, LOG);
                if (deletionAllowed) {
                    processedDeletedEntities.add(entityToDelete);
                    processedDeletedEntitiesIds.add(entityToDelete.getId());
                } else
                    deletionProhibited.add(entityToDelete);
            }
        }
        if (!deletionProhibited.isEmpty()) {
            EntityUtil.logEntitiesCount(LOG, Level.INFO, "Entities deletion prohibited", deletionProhibited);
        }
        // Entities added to the context for deletion are deleted right away through the entity
        // manager, before any import action runs.
        if( !replicationContext.getAdditionalDeletedEntities().isEmpty() )
        {
            int count = replicationContext.getAdditionalDeletedEntities().size();
            LOG.warn(String.format("%d ItemSaleEventDiscount will be deleted from db, cause ItemSaleEvent imported repeatedly", count));
            for (CachedEntity entityToDelete : replicationContext.getAdditionalDeletedEntities()) {
                entityManager.delete(entityToDelete);
            }
        }

        // Existing entities

        Collection<CachedEntity> existingEntities = entitiesExport.getExistingEntities().values();

        // Remove deletedEntities if even existing

        Iterator<CachedEntity> it = existingEntities.iterator();

        // Removing through the values view drops the entry from the export's existing-entities
        // map. An entity that was both sent and allowed to be deleted is therefore deleted, not
        // saved.
        while (it.hasNext()) {
            CachedEntity existingEntity = it.next();

            if (processedDeletedEntitiesIds.contains(existingEntity.getId()))
                it.remove();
        }

        // Referenced entities
        Collection<CachedEntity> referencedEntities = entitiesExport.getMissingReferencedEntities().values();

        // Both groups are validated with the missing-reference map so the checker can tell which
        // entity pulled a referenced one in.
        CurrentPeriodChecker.validate(existingEntities, replicationContext, missingReferences);

        CurrentPeriodChecker.validate(referencedEntities, replicationContext, missingReferences);

        // Skipped when the context already checked the database or the property turns the check
        // off.
        if (!replicationContext.isAlreadyCheckedEntitiesInDb()
                && RestoServiceLocator.get(RestoProperties.class).isReplicationEntitiesIdsCheckInDbEnabled()) {
            // Only entities absent from a memory entity manager are considered; with any other
            // entity manager the first filter drops everything, so this list is empty.
            Collection<CachedEntity> dbMightContainInClosedPeriod =
                    Stream.of(existingEntities, referencedEntities).flatMap(Collection::stream)
                            .filter( entity -> entityManager instanceof AbstractMemoryEntityManager && !((AbstractMemoryEntityManager)entityManager).contains(entity.getId()))
                            .filter(DbGuidsFilter::dbMightContainInClosedPeriod)
                            .collect(Collectors.toList());

            Collection<ItemSaleEvent> iseWithDiscounts = Lists.newArrayList();
            // The item-sale-event check runs only when the context asks for it. An event is
            // flagged if the database may contain it or if it was already imported with discounts.
            if (replicationContext.isNeedCheckIseWithDiscountsInDb()) {
                LoadedItemSaleEventsDao iseDao = RestoServiceLocator.get(LoadedItemSaleEventsDao.class);
                iseWithDiscounts =
                        Stream.of(existingEntities, referencedEntities).flatMap(Collection::stream)
                                .filter(entity -> entity instanceof ItemSaleEvent)
                                .map(ise -> (ItemSaleEvent) ise)
                                .filter(ise -> DbGuidsFilter.dbMightContainIse(ise) || iseDao.isAlreadyImportedFromRmsWithDiscounts(ise))
                                .collect(Collectors.toList());
            }

            // A hit in either list aborts the whole import with an exception carrying both lists.
            if (!dbMightContainInClosedPeriod.isEmpty() || !iseWithDiscounts.isEmpty()) {
                throw new ImportEntitiesInClosedPeriodException(LOG, dbMightContainInClosedPeriod, iseWithDiscounts);
            }
        }

        // Prepare for import

        return PreparedImportData.create(
                Iterables.concat(
                        existingEntities,
                        referencedEntities),
                processedDeletedEntities);
    }

    /**
     * Returns the stored entity, or, if none is stored and its type's loader is not cacheable, a
     * new instance carrying only the deleted id. A missing entity of a cacheable type yields null,
     * so nothing is deleted for it. Stub creation failures are rethrown naming the id and type.
     */
    @Nullable
    private CachedEntity getEntityToDelete(DeletedEntityInfo deletedEntityInfo) {
        CachedEntity entity = entityManager.get(deletedEntityInfo.getEntityType(), deletedEntityInfo.getDeletedEntityId());

        if (entity == null && !AllEntityLoaders.getEntityLoader(deletedEntityInfo.getEntityType()).isCacheable())
            // a non-cacheable entity is not loaded from the DB; a stub carrying the deleted id is used instead
            try {
                entity = (CachedEntity) ReflectionUtil.createInstance(deletedEntityInfo.getEntityType());
                entity.setId(deletedEntityInfo.getDeletedEntityId());
            } catch (RuntimeException e) {
                throw RestoException.wrap(e).format("Unable to create deleted entity stub object %s of type %s",
                        deletedEntityInfo.getDeletedEntityId(), deletedEntityInfo.getEntityType().getSimpleName());
            }

        return entity;
    }

    /**
     * Walks breadth-first from every existing entity over all foreign-key references and keeps
     * each referenced entity that is really new. It then replaces the export's referenced map with
     * the kept entities and returns who referenced each walk-found one and through which path.
     */
    private Map<Guid, MissingReference> retainOnlyNewReferencedEntities(EntitiesExport<CachedEntity> entitiesExport) {
        Map<Guid, MissingReference> missingReferences = new LinkedHashMap<>();
        Map<Guid, CachedEntity> onlyNewReferenced = new LinkedHashMap<Guid, CachedEntity>();
        Map<Guid, CachedEntity> existingEntities = entitiesExport.getExistingEntities();
        Map<Guid, CachedEntity> referencedEntities = entitiesExport.getMissingReferencedEntities();
        Queue<CachedEntity> entitiesToCheck = new ArrayDeque<CachedEntity>(entitiesExport.getExistingEntities().values());
        while (!entitiesToCheck.isEmpty()) {
            CachedEntity checkingEntity = entitiesToCheck.poll();
            Map<String, CachedEntity> pathToReferencedEntityMap = ForeignKeysHelper.getAllReferencedEntities(checkingEntity);
            for (Map.Entry<String, CachedEntity> entry : pathToReferencedEntityMap.entrySet()) {
                String path = entry.getKey();
                CachedEntity referencedEntity = entry.getValue();
                CachedEntityLoader<?> referencedLoader = AllEntityLoaders.getEntityLoader(referencedEntity.getClass());
                // Kept only if it is not the entity itself and its loader is cacheable or needs
                // preloading. It must also be absent from the entity manager, not already existing
                // or kept, and present among the exported referenced entities. The kept check also
                // stops the queue revisiting an entity.
                if (!referencedEntity.equals(checkingEntity)
                        && (referencedLoader.isCacheable() || referencedLoader.isPreloadRequired())
                        && !entityManager.contains(referencedEntity)
                        && !existingEntities.containsKey(referencedEntity.getId())
                        && !onlyNewReferenced.containsKey(referencedEntity.getId())
                        && referencedEntities.containsKey(referencedEntity.getId())) {
                    LOG.warn.format("Force import of '%s' referenced by '%s' via '%s' path",
                            referencedEntity, checkingEntity, path);
                    missingReferences.put(referencedEntity.getId(),new MissingReference(referencedEntity, checkingEntity, path));
                    onlyNewReferenced.put(referencedEntity.getId(), referencedEntity);
                    // Queued so that references held by this newly kept entity are walked too.
                    entitiesToCheck.add(referencedEntity);
                }
            }
        }
        for( Map.Entry<Guid, CachedEntity> entry : referencedEntities.entrySet() )
        {
            CachedEntity value = entry.getValue();
            // Saved images among the referenced entities are kept whether or not anything
            // references them, with no missing-reference entry.
            if( value instanceof SavedImage)
            {
                LOG.warn.format("Force import of '%s'", value);
                onlyNewReferenced.put(entry.getKey(), value);
            }
        }
        // Logged at DEBUG only when nothing was kept and nothing was referenced; otherwise at
        // WARN. Both counts are taken before the referenced map is refilled below.
        Level level = (onlyNewReferenced.isEmpty() && referencedEntities.isEmpty()) ? Level.DEBUG : Level.WARN;
        if (LOG.isEnabledFor(level))
            LOG.log(level, String.format("Importing %d existing and %d of %d referenced entities, %d total",
                    existingEntities.size(), onlyNewReferenced.size(), referencedEntities.size(),
                    existingEntities.size() + onlyNewReferenced.size()));
        // The export's referenced map is emptied and refilled with the kept entities, so every
        // later step sees only them.
        entitiesExport.getMissingReferencedEntities().clear();
        entitiesExport.getMissingReferencedEntities().putAll(onlyNewReferenced);
        return missingReferences;
    }

    /**
     * The same immutable list the import chain is built from.
     */
    public ImmutableList<DataProcessor<?>> getProcessors() {
        return processors;
    }

    /**
     * Unmodifiable view of the postprocessors run after every import.
     */
    public Collection<ReplicationPostprocessor> getPostProcessors() {
        return postProcessors;
    }
}
