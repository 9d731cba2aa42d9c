/*
 * Synchronizes data between this server node and its chain server by pulling and pushing entity
 * updates over remote service calls. replicate runs an incoming pull, an outgoing push, or both,
 * and may repeat the pull when the push result asks for it; each pull runs any scheduled forced
 * import both before and after the regular import. Revision windows come from
 * callGetLastRevisions, which reconciles the chain's view with the local replication state.
 * Regular pulls, pushes and forced imports record a ReplicationEvent. References reported missing
 * by a failed import are kept in missingReferences, sent with the next export request, and cleared
 * after a successful import.
 */
package resto.replication;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.DisplayableException;
import resto.IncorrectReferenceException;
import resto.MissingReference;
import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionDao;
import resto.event.BackEvents;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.backoffice.ReplicationResultWithException;
import resto.replication.backoffice.SlaveRegistrationStatus;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.dao.AbstractReplicationDao;
import resto.replication.export.CompositeDataExporter;
import resto.replication.importer.CompositeDataImporter;
import resto.replication.processor.DataProcessor;
import resto.rpc.NotTransacted;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServiceResult;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Base for node-side replicators. It holds the importer and exporter plus one mutable set of
 * pending missing references shared by every replication run of an instance, so runs on the same
 * instance see each other's scheduled references.
 */
abstract class AbstractDataReplicator implements ServerAbstractDataReplicator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Entity manager used to open the short transactions that wrap every local read and write;
     * remote calls are made between them, outside any transaction.
     */
    protected final EntityManager em;

    /**
     * Source of the server instance, current and chain nodes, department, chain connection
     * settings and replication state used throughout.
     */
    private final AbstractReplicationDao replicationDao;

    /**
     * Supplies the classes scheduled for forced replication and unschedules them once a forced
     * import has succeeded.
     */
    private final ForcedReplicationClassesManager forcedReplicationClassesManager;

    @NotNull
    private final CompositeDataImporter importer;

    @NotNull
    private final CompositeDataExporter exporter;

    @NotNull
    private final ImmutableSet<String> currentModelChangeSet;

    @NotNull
    private final ReplicationModelAdapter replicationModelAdapter;

    @NotNull
    private final EntitiesDatabaseSynchronizer dbSynchronizer;

    @NotNull
    private final RestoProperties restoProperties;

    @NotNull
    private final Set<MissingReference> missingReferences = new LinkedHashSet<>();

    protected AbstractDataReplicator(EntityManager em,
                                     AbstractReplicationDao replicationDao,
                                     @NotNull CompositeDataImporter importer,
                                     @NotNull CompositeDataExporter exporter,
                                     ForcedReplicationClassesManager forcedReplicationClassesManager,
                                     @NotNull ReplicationModelAdapter replicationModelAdapter,
                                     @NotNull EntitiesDatabaseSynchronizer dbSynchronizer,
                                     @NotNull RestoProperties restoProperties) {
        this.em = em;
        this.replicationDao = replicationDao;
        this.importer = importer;
        this.exporter = exporter;
        this.forcedReplicationClassesManager = forcedReplicationClassesManager;
        this.replicationModelAdapter = replicationModelAdapter;
        // The change set depends on the importer's and exporter's processors, so it must be
        // computed from the constructor arguments rather than later from the fields.
        this.currentModelChangeSet = getModelOverallChangeSet(importer, exporter, replicationModelAdapter);
        this.dbSynchronizer = dbSynchronizer;
        this.restoProperties = restoProperties;
    }

    @NotNull
    private static ImmutableSet<String> getModelOverallChangeSet(
            @NotNull CompositeDataImporter importer,
            @NotNull CompositeDataExporter exporter,
            @NotNull ReplicationModelAdapter replicationModelAdapter) {

        // A linked set keeps the adapter's ids first, then importer ids, then exporter ids; an id
        // present in several sources appears once at its first position.
        Set<String> changeSet = Sets.newLinkedHashSet();
        changeSet.addAll(replicationModelAdapter.getCurrentModelChangeSet());

        changeSet.addAll(getProcessorsChangeIds(importer.getProcessors()));
        changeSet.addAll(getProcessorsChangeIds(exporter.getProcessors()));
        return ImmutableSet.copyOf(changeSet);
    }

    @NotNull
    private static Set<String> getProcessorsChangeIds(@NotNull Collection<DataProcessor<?>> processors) {
        // Processors with a null change id add nothing, so an empty processor list yields an empty
        // set.
        Set<String> changeSet = Sets.newHashSet();
        for (DataProcessor<?> processor : processors) {
            if (processor.getChangeId() != null) {
                changeSet.add(processor.getChangeId());
            }
        }
        return changeSet;
    }

    @NotNull
    @Override
    public ReplicationModelAdapter getReplicationModelAdapter() {
        return replicationModelAdapter;
    }

    @NotNull
    @Override
    public ImmutableSet<String> getCurrentModelChangeSet() {
        return currentModelChangeSet;
    }

    @NotNull
    @Override
    public CompositeDataImporter getImporter() {
        return importer;
    }

    @NotNull
    @Override
    public CompositeDataExporter getExporter() {
        return exporter;
    }

    /**
     * Reads the flag through the service locator rather than the restoProperties field, so it is
     * static and checked on every replicate call before anything else.
     */
    private static void checkReplicationEnabled() {
        if (!RestoServiceLocator.get(RestoProperties.class).isTemporaryEnableReplication()) {
            throw Exceptions.illegalState("Replication is disabled in running server configuration.");
        }
    }

    /**
     * Pulls an update from the chain and imports it. Order matters: resolve the revision window,
     * run pending forced imports, request the export, import and record the event in one
     * transaction, run forced imports again, then flush. The returned duration counts only local
     * processing, not waiting on the chain, and is reported to the chain on success or failure.
     */
    private ReplicationResult getReplicationFromServer(@NotNull ReplicationExecutionSettings settings) {
        // grab chain connection id under the transaction
        SourceTargetPair chainToCurrentNodePair = em.callTransacted(() -> {
            ServerInstance serverInstance = replicationDao.getServerInstance();
            DepartmentEntity department = serverInstance.getRmsDepartment();
            // A node with no department is either unregistered or is itself the chain, and cannot
            // pull from a chain.
            if (department == null) {
                throw Exceptions.illegalState("Node is not registered or is chain");
            }
            // Nodes are fully initialized inside the transaction because they are used after it
            // ends, in remote calls and in callGetLastRevisions.
            ServerNode chainNode = EntityUtil.deepEnsureInitialized(serverInstance.getChainNode());
            ServerNode currentNode = EntityUtil.deepEnsureInitialized(serverInstance.getCurrentNode());
            return new SourceTargetPair(chainNode, currentNode);
        });

        RevisionConfig revisionFrom = callGetLastRevisions(chainToCurrentNodePair, settings);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Getting update from remote server"
                    + " from " + revisionFrom.getMainRevisionFrom()
                    + "; additional revisions: " + revisionFrom.getAdditionalDepartmentsRevisions());
        }

        long importDurationNanos = 0;
        Long stepStartNanos = null; // not 0 since we may use the value as a flag, even if equals to 0
        try {
            // The first forced import runs before the regular export request, so classes scheduled
            // earlier are fully reloaded before incremental changes are applied.
            importDurationNanos += scheduledForcedImport(settings);

            ServerNode currentNode = chainToCurrentNodePair.getTarget();
            // Passing a null config makes the chain use its own configuration for this node; any
            // pending missingReferences are included in the request.
            ReplicationResult replicationResult = executeExportEntitiesUpdate(settings, currentNode, revisionFrom, null);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received entities from remote server: " + replicationResult.getEntitiesCount());
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace("Received update from remote server: " + replicationResult);
            }
            stepStartNanos = System.nanoTime();
            // Reference resolution, import, event creation and state update share one transaction,
            // so a failed import leaves neither the event nor the advanced revision behind.
            ReplicationEvent replicationEvent = ReplicationHelper.callAndTryPreloadIfNeeded(
                    replicationResult, () -> em.callTransacted(() -> {
                        EntityUtil.resolveReferences(replicationResult);
                        importer.importEntities(replicationResult);
                        ServerNode currentServerNode = replicationDao.getServerInstance().getCurrentNode();
                        ReplicationEvent event = replicationDao.createEvent(replicationResult);
                        event.setInitiator(currentServerNode);
                        event.save();
                        replicationDao.getOrCreateState().processResult(event, replicationResult);
                        return event;
                    }));
            Objects.requireNonNull(replicationEvent, "Replication success event lost"); // should never happen
            importDurationNanos += (System.nanoTime() - stepStartNanos);
            stepStartNanos = null;

            // Cleared only after the import committed, so references queued after a failure are
            // still sent on the next attempt.
            missingReferences.clear();

            // A second forced import picks up classes that may have been scheduled while the
            // regular import ran; its own timing is added by returning its duration.
            importDurationNanos += scheduledForcedImport(settings);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Flushing imported data to database");
            }
            stepStartNanos = System.nanoTime();
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
            importDurationNanos += (System.nanoTime() - stepStartNanos);
            stepStartNanos = null;

            if (LOG.isInfoEnabled()) {
                LOG.info(String.format(
                        "Replication succeeded from %d to %d",
                        replicationEvent.getRevisionFrom(),
                        replicationEvent.getRevisionTo()));
            }
            reportImportSuccess(settings, importDurationNanos);
            return replicationResult;
        } catch (RuntimeException e) {
            // calculate duration when data was processing and not sending to chain
            long failedPartDurationNanos = stepStartNanos == null ? 0 : System.nanoTime() - stepStartNanos;
            importDurationNanos += failedPartDurationNanos;
            reportImportError(settings, importDurationNanos, e);
            throw e;
        }
    }

    private void reportImportError(@NotNull ReplicationExecutionSettings settings, long importDurationNanos, RuntimeException e) {
        // Reporting must never hide the original failure, so any Throwable here, including an
        // ArithmeticException from toIntExact on an oversized duration, is only logged.
        try {
            DepartmentEntity currentDepartment = replicationDao.getRmsDepartment();
            int importDurationMillis = Math.toIntExact(importDurationNanos / DateUtils.NANOS_PER_MILLI); // we assume here that duration cannot be too long
            getCaller(settings).call(
                    ReplicationService.class, "reportRmsImportError",
                    currentDepartment, importDurationMillis, RestoException.formatStacktraceCutOff(e)
            );
        } catch (Throwable t) {
            LOG.error.format(t, "Unable to report about error to chain");
        }
    }

    private void reportImportSuccess(@NotNull ReplicationExecutionSettings settings, long importDurationNanos) {
        // Same shape as reportImportError: a failed report is logged and never fails a replication
        // that already succeeded.
        try {
            DepartmentEntity currentDepartment = replicationDao.getRmsDepartment();
            int importDurationMillis = Math.toIntExact(importDurationNanos / DateUtils.NANOS_PER_MILLI); // we assume here that duration cannot be too long
            getCaller(settings).call(
                    ReplicationService.class, "reportRmsImportSuccess", currentDepartment, importDurationMillis
            );
        } catch (Throwable t) {
            LOG.error.format(t, "Unable to report about success import to chain");
        }
    }

    /**
     * Builds a new caller on every use from the stored chain connection settings and the run's
     * retry count and interval; missing settings throw a NullPointerException with this message.
     */
    protected RemoteServiceCaller getCaller(@NotNull ReplicationExecutionSettings settings) {
        RemoteServerSettings serverSettings = replicationDao.getChainConnectionSettings().getRemoteServerSettings();
        Objects.requireNonNull(serverSettings, "Cannot run replication: missing chain server connection settings");
        RemoteServiceCaller caller = RemoteServiceCaller.newInstanceWithRetry(
                serverSettings, settings.getMaxRetryAttempts(), settings.getRetryInterval());
        caller.useServerLocale();
        return caller;
    }

    /**
     * Pushes local changes to the chain: fetch and persist the export config the chain holds for
     * this node, resolve the revision window, build the export in a read-only session, send
     * entities, then send events, and only then record the event locally. A failure in any remote
     * call leaves local state untouched.
     */
    private ReplicationResult sendReplicationToServer(@NotNull ReplicationExecutionSettings settings) {
        ByValue<ReplicationConfig> exportConfigByValue = getCaller(settings).call(
                ReplicationService.class, "getExportConfigForServerNode", replicationDao.getCurrentNode());
        if (exportConfigByValue == null) {
            throw DisplayableException.error(RestoServerErrors.Replication_outgoing_config_missed);
        }

        // Save export flags from chain
        ReplicationConfig exportConfig = em.callTransacted(() -> {
            ReplicationConfig config = exportConfigByValue.value();
            ReplicationConfig configCopy = EntityUtil.deepClone(exportConfigByValue.value());
            config.cleanupClasses();
            config.mergeSaveOrUpdate();
            return configCopy;
        });

        // grab current node and chain connection id under the transaction
        SourceTargetPair currentNodeToChainPair = em.callTransacted(() -> {
            ServerInstance serverInstance = replicationDao.getServerInstance();
            ServerNode currentNode = EntityUtil.deepEnsureInitialized(serverInstance.getCurrentNode());
            ServerNode chainNode = EntityUtil.deepEnsureInitialized(serverInstance.getChainNode());
            return new SourceTargetPair(currentNode, chainNode);
        });

        RevisionConfig revisionFrom = callGetLastRevisions(currentNodeToChainPair, settings);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading data for outgoing replication from revision " + revisionFrom.getMainRevisionFrom());
        }

        ReplicationResult replicationResult = HibernateSession.execReadonly(() -> {
            // The upper bound is the highest exportable revision at export time; for example a
            // window from 120 with a max of 150 exports changes after 120 up to 150.
            int revisionTo = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            ReplicationResult result = ReplicationResult.createReplicationResultForCurrentModel(
                    revisionFrom, revisionTo, exportConfig, currentNodeToChainPair);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Loading data update from db from " + revisionFrom.getMainRevisionFrom());
            }

            EntitiesExport<CachedEntity> entitiesExport = exporter.getEntitiesExport(result);

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Serialization of loaded entities (%d)...", entitiesExport.size()));
            }
            result.setEntitiesExport(entitiesExport);
            return result;
        });

        if (LOG.isTraceEnabled()) {
            LOG.trace("Successfully loaded data for outgoing replication: " + replicationResult);
        }

        // The installation id identifies this node to the chain; entities are sent first and
        // events follow in a separate call.
        getCaller(settings).call(ReplicationService.class, "importEntitiesUpdate",
                replicationResult, replicationDao.getCurrentNode().getInstallationId().format());

        loadAndSendEvents(settings, replicationResult);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "Replication succeeded from %d to %d",
                    replicationResult.getRevisionFrom(),
                    replicationResult.getRevisionTo()));
        }
        // Recorded only after both remote calls returned, so the next push restarts from the old
        // revision if either call failed.
        em.callTransacted(() -> {
            ReplicationEvent event = replicationDao.createEvent(replicationResult);
            event.save();
            replicationDao.getOrCreateState().processResult(event, replicationResult);
            return event;
        });
        return replicationResult;
    }

    /**
     * Overwrites the entities export of the same replicationResult with the events export and
     * sends it, so the entities must already have been sent before this is called.
     */
    private void loadAndSendEvents(@NotNull ReplicationExecutionSettings settings,
                                   @NotNull ReplicationResult replicationResult) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading events from");
        }
        loadEvents(replicationResult);
        getCaller(settings).call(ReplicationService.class, "importEntitiesUpdate",
                replicationResult, replicationDao.getCurrentNode().getInstallationId().format());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Events loaded end send to chain");
        }
    }

    /**
     * Mutates and returns the given result; the events export is built in a read-only session,
     * like the entities export.
     */
    private ReplicationResult loadEvents(ReplicationResult replicationResult) {
        return HibernateSession.execReadonly(() -> {
            EntitiesExport<? extends CachedEntity> entitiesExport = exporter.getEventsExport(
                    replicationResult);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Serialization of loaded events (%d)...", entitiesExport.size()));
            }
            replicationResult.setEntitiesExport(entitiesExport);
            return replicationResult;
        });
    }

    @NotTransacted
    private RevisionConfig callGetLastRevisions(@NotNull SourceTargetPair sourceTargetPair,
                                                @NotNull ReplicationExecutionSettings settings) {
        RevisionConfig remoteRevisionConfig = getCaller(settings).call(
                ReplicationService.class, "getLastRevisions", sourceTargetPair.getSource(), sourceTargetPair.getTarget());

        return em.callTransacted(() -> {
            // Nodes are reloaded by id inside this transaction because the passed instances belong
            // to an earlier, closed transaction; getStrict is used so an unknown node is not
            // silently accepted.
            ServerNode emSource = em.getStrict(ServerNode.class, sourceTargetPair.getSource().getId());
            ServerNode emTarget = em.getStrict(ServerNode.class, sourceTargetPair.getTarget().getId());
            RevisionConfig localRevisionConfig = ReplicationService.getLastRevisions(emSource, emTarget);

            // Compare main revision from both
            if (remoteRevisionConfig.getMainRevisionFrom() < localRevisionConfig.getMainRevisionFrom()) {
                LOG.info.format("Remote main revision is less than local revision, using remote "
                        + "(remote server was rolled back?): %d < %d",
                        remoteRevisionConfig.getMainRevisionFrom(),
                        localRevisionConfig.getMainRevisionFrom());
                // We need also to rollback local replication info to new revision
                replicationDao.getOrCreateState().setLastRevision(sourceTargetPair, remoteRevisionConfig.getMainRevisionFrom());
                return remoteRevisionConfig;
            } else if (localRevisionConfig.getMainRevisionFrom() < remoteRevisionConfig.getMainRevisionFrom()) {
                LOG.info.format("Local main revision is less than remote revision, using local "
                        + "(local server was rolled back?): %d < %d",
                        localRevisionConfig.getMainRevisionFrom(),
                        remoteRevisionConfig.getMainRevisionFrom());
            }

            // Department revisions compare
            for (Map.Entry<Guid, Integer> departmentRevisionEntry : remoteRevisionConfig.getAdditionalDepartmentsRevisions().entrySet()) {
                Guid additionalDepartmentId = departmentRevisionEntry.getKey();
                Integer localDependentRevision = localRevisionConfig.getAdditionalDepartmentsRevisions().get(additionalDepartmentId);
                Integer remoteDependentRevision = departmentRevisionEntry.getValue();
                if (localDependentRevision == null || localDependentRevision < remoteDependentRevision) {
                    LOG.info(String.format("Local dependent revision for department %s is less than remote "
                            + "corresponding revision, using local (local server was rolled back?): %d < %d",
                            additionalDepartmentId, localDependentRevision, remoteDependentRevision));

                    // The department revision is unknown locally, so take the remote one
                    if (localDependentRevision == null) {
                        localRevisionConfig.getAdditionalDepartmentsRevisions().put(additionalDepartmentId, remoteDependentRevision);
                    }
                }
            }
            return localRevisionConfig;
        });
    }

    /**
     * Returns a result instead of throwing for replication failures; only a disabled configuration
     * or an empty mode set throws, since both are checked before the try block.
     */
    @Override
    public BackRegistrationResult replicate(@NotNull ReplicationExecutionSettings executionSettings, Set<ReplicationMode> modes) {
        checkReplicationEnabled();
        if (modes.isEmpty()) {
            throw Exceptions.illegalArgument("No replication mode specified");
        }

        boolean isServerRegistered = em.callTransacted(() -> replicationDao.getServerInstance().isRegistered());
        if (!isServerRegistered) {
            // An unregistered node gets a status result and no failure event is fired.
            return new BackRegistrationResult(SlaveRegistrationStatus.ERROR_NODE_NOT_REGISTERED);
        }
        try {
            ReplicationResult outgoingReplicationResult = null;
            if (modes.contains(ReplicationMode.INCOMING)) {
                // Incoming runs before outgoing, so local data is updated from the chain before it
                // is exported.
                getReplicationFromServer(executionSettings);
            }
            if (modes.contains(ReplicationMode.OUTGOING)) {
                if (restoProperties.isFlushBeforeDataExport()) {
                    dbSynchronizer.flushNow();
                }
                outgoingReplicationResult = sendReplicationToServer(executionSettings);
            }

            // A repeat pull happens only when both modes were requested and the chain flagged the
            // pushed result; with OUTGOING alone, the flag is ignored.
            if (modes.contains(ReplicationMode.INCOMING) && outgoingReplicationResult != null && outgoingReplicationResult.isRepeatReplication()) {
                LOG.info("Executing repeat incoming replication.");
                getReplicationFromServer(executionSettings);
            }
            em.runTransacted(() -> BackEvents.fireDataReplicationSucceeded(executionSettings.getName(), replicationDao.getRmsDepartment()));
            return new BackRegistrationResult();
        } catch (Exception e) {
            LOG.error.format(e, "While replicating '%s' with modes %s", executionSettings.getName(), modes);

            // Queues missing references from the failure so the next run can request those
            // entities.
            scheduleForcedImportOfMissingEntriesIfNeeded(e);

            em.runTransacted(() -> BackEvents.fireDataReplicationFailed(executionSettings.getName(), replicationDao.getRmsDepartment()));

            ServiceResult serviceResult = ServiceResult.wrapError(ServiceMethodCaller.CALL_METHOD, e);
            // The stack trace is preferred over the error string, with a fixed placeholder when
            // both are null.
            String errorMessage = CollectionsUtil.firstNotNullStrict(
                    serviceResult.getStackTrace(),
                    serviceResult.getErrorString(),
                    "<missing error message>");
            ReplicationResultWithException resultWithException =
                    new ReplicationResultWithException(SlaveRegistrationStatus.ERROR, errorMessage);
            resultWithException.setCause(e);
            return resultWithException;
        }
    }

    /**
     * Re-imports every class scheduled for forced replication from scratch and returns the local
     * import time in nanoseconds, or 0 when none are scheduled. Classes the chain already
     * replicates keep their settings, while onlyNew and onlyUpdate are OR-ed with the forced
     * flags; other scheduled classes are added with their own flags. Every revision is reset to -1
     * so the chain exports full data.
     */
    protected long scheduledForcedImport(@NotNull ReplicationExecutionSettings settings) {
        LOG.info("Starting forced import data from Chain");

        Map<Class<?>, ForcedReplicationClass> forcedClasses =
                em.callTransacted(forcedReplicationClassesManager::getForcedReplicationClasses);

        if (forcedClasses.isEmpty()) {
            LOG.info("No classes found for forced replication");
            return 0;
        }

        ReplicationConfig config = new ReplicationConfig(
                Guid.next(), LocalizationUtil.getMessage(RestoServerErrors.Replication_service_import), ReplicationMode.INCOMING);
        ServerNode currentNode = replicationDao.getCurrentNode();

        config.setDepartments(Collections.singleton(replicationDao.getRmsDepartment()));
        config.refreshClasses();

        List<ClassDescription> classDescriptionList = Lists.newArrayList();
        ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
        for (ClassDescription classDescription : config.getSupportedClasses()) {
            Class<?> cls = classDescription.getReplicatedClass(classResolver);

            ForcedReplicationClass forcedReplicationClass = forcedClasses.get(cls);
            // Each matched class is removed from forcedClasses so the loop below only adds
            // scheduled classes that the default config does not cover.
            if (forcedClasses.keySet().contains(cls)) {
                ClassDescription description = new ClassDescription(
                        classDescription.getReplicatedClassName(),
                        classDescription.isOnlyNew() || forcedReplicationClass.isOnlyNew(),
                        classDescription.isOnlyUpdate() || forcedReplicationClass.isOnlyUpdate(),
                        true
                );
                // Excluded field names are copied from the regular description so the forced
                // import skips the same fields.
                description.setExcludedFieldNames(new ArrayList<>(classDescription.getExcludedFieldNames()));
                classDescriptionList.add(description);
                forcedClasses.remove(cls);

                LOG.info(String.format(
                        "Adding regularly replicating class for forced replication: %s", forcedReplicationClass));
            }
        }

        for (Map.Entry<Class<?>, ForcedReplicationClass> entry : forcedClasses.entrySet()) {
            ForcedReplicationClass forcedReplicationClass = entry.getValue();
            classDescriptionList.add(new ClassDescription(
                    forcedReplicationClass.getClassName(),
                    forcedReplicationClass.isOnlyNew(),
                    forcedReplicationClass.isOnlyUpdate(),
                    true));

            LOG.info(String.format(
                    "Adding currently not replicating class for forced replication: %s", forcedReplicationClass));
        }

        config.setClasses(classDescriptionList);

        Map<Guid, Integer> originalDepartmentRevisionMap = replicationDao.getOrCreateState()
                .getDepartmentRevisionMap(currentNode.getRmsDepartment().getId());
        Map<Guid, Integer> resetDepartmentRevisionMap = new HashMap<>();
        if (originalDepartmentRevisionMap != null) {
            resetDepartmentRevisionMap.putAll(originalDepartmentRevisionMap);
        }
        // Every known department revision becomes -1; for example {A: 120, B: 45} turns into {A:
        // -1, B: -1}, and an absent map gives an empty one.
        for (Map.Entry<Guid, Integer> entry : resetDepartmentRevisionMap.entrySet()) {
            entry.setValue(-1);
        }
        RevisionConfig revisionConfig = new RevisionConfig(-1, resetDepartmentRevisionMap);
        ReplicationResult result =
                executeExportEntitiesUpdate(settings, currentNode, revisionConfig, config);

        // Timing starts after the chain's export call returned, so only local import work is
        // counted.
        long importStartNanos = System.nanoTime();
        long importDurationNanos;
        try {
            ReplicationHelper.runAndTryPreloadIfNeeded(result, () -> em.runTransacted(() -> {
                EntityUtil.resolveReferences(result);
                importer.importEntities(result);

                // Unscheduling happens inside the import transaction, so the classes stay
                // scheduled if the import fails and are retried on the next pull.
                forcedReplicationClassesManager.unscheduleForcedReplicationClasses(Lists.transform(classDescriptionList,
                        ClassDescription::getReplicatedClassName));

                missingReferences.clear();

                ReplicationEvent event = replicationDao.createEvent(result);
                event.setInitiator(replicationDao.getServerInstance().getCurrentNode());
                event.save();
                BackEvents.fireDataReplicationSucceeded(LocalizationUtil.getMessage(RestoServerErrors.Replication_service_import),
                        replicationDao.getRmsDepartment());
            }));
        } finally {
            // The finally block sets the duration even when an exception is thrown, although the
            // value is then never returned.
            importDurationNanos = (System.nanoTime() - importStartNanos);
        }
        return importDurationNanos;
    }

    /**
     * Sends one export request to the chain for the given node and revision window, attaching
     * every entity referenced by missingReferences; a null config lets the chain use the node's
     * own configuration.
     */
    private ReplicationResult executeExportEntitiesUpdate(ReplicationExecutionSettings settings,
                                                          ServerNode serverNode,
                                                          RevisionConfig revisionConfig,
                                                          @Nullable ReplicationConfig replicationConfig) {
        Collection<CachedEntityInfo> missingEntities =
                missingReferences.stream().map(MissingReference::getReferenced).collect(Collectors.toSet());

        ReplicationRequest replicationExportRequest = ReplicationRequest.createExportRequest(
                serverNode, revisionConfig, missingEntities, serverNode.getInstallationId());
        if (replicationConfig != null) {
            replicationExportRequest = replicationExportRequest.customConfig(replicationConfig);
        }
        return getCaller(settings).call(ReplicationService.class, "exportEntitiesUpdate", replicationExportRequest);
    }


    /**
     * Imports data from the chain using an explicit config and a main revision, with no department
     * revisions. Unlike the regular pull, it does not call processResult on the replication state
     * or report its duration to the chain; it looks up its DAO through the service locator instead
     * of the field.
     */
    public ReplicationResult forcedServiceImport(ReplicationConfig config, int revisionFrom,
                                                 ReplicationExecutionSettings settings) {
        AbstractReplicationDao dao = RestoServiceLocator.get(AbstractReplicationDao.class);
        ServerNode currentNode = dao.getServerInstance().getCurrentNode();

        RevisionConfig revisionConfig = new RevisionConfig(revisionFrom, new HashMap<>());
        ReplicationResult replicationResult = executeExportEntitiesUpdate(settings, currentNode, revisionConfig, config);

        ReplicationHelper.runAndTryPreloadIfNeeded(replicationResult, () -> em.runTransacted(() -> {
            EntityUtil.resolveReferences(replicationResult);
            importer.importEntities(replicationResult);
            ServerInstance serverInstance = dao.getServerInstance();

            ReplicationEvent event = dao.createEvent(replicationResult);
            event.setInitiator(serverInstance.getCurrentNode());
            event.save();
            BackEvents.fireDataReplicationSucceeded(LocalizationUtil.getMessage(RestoServerErrors.Replication_service_import),
                    serverInstance.getRmsDepartment());
        }));

        return replicationResult;
    }

    /**
     * Exports local data to the chain using an explicit config, start revision and start date, up
     * to the current global revision rather than the max exportable one. Only entities are sent,
     * no event export, and no ReplicationEvent or state update is recorded locally.
     */
    public ReplicationResult forcedServiceExport(ReplicationConfig config, int revisionFrom, Date dateFrom,
                                                 ReplicationExecutionSettings settings) {
        ReplicationResult replicationResult = HibernateSession.execReadonly(() -> {
            // Loading replication info under the same session
            ServerInstance serverInstance = replicationDao.getServerInstance();
            ServerNode currentNode = serverInstance.getCurrentNode();
            ServerNode chainNode = serverInstance.getChainNode();

            int revisionTo = RestoServiceLocator.get(RevisionDao.class).getGlobalRevision();
            ReplicationResult result = ReplicationResult.createReplicationResultForCurrentModel(
                    new RevisionConfig(revisionFrom, new HashMap<>()),
                    revisionTo,
                    config,
                    new SourceTargetPair(currentNode, chainNode));

            result.setDateFrom(dateFrom);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Loading data update from db from " + revisionFrom);
            }
            result.setEntitiesExport(exporter.getEntitiesExport(result));

            return result;
        });

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Successfully loaded data for outgoing replication: %s", replicationResult));
        }

        // The installation id is taken from the result's source node, which is the current node
        // loaded in the session above.
        getCaller(settings).call(ReplicationService.class, "importEntitiesUpdate",
                replicationResult, replicationResult.getSourceTargetPair().getSource().getInstallationId().format());

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "Replication succeeded from %d to %d",
                    replicationResult.getRevisionFrom(),
                    replicationResult.getRevisionTo()));
        }
        BackEvents.fireDataReplicationSucceeded(LocalizationUtil.getMessage(RestoServerErrors.Replication_service_export),
                replicationDao.getRmsDepartment());

        return replicationResult;
    }

    /**
     * Queues references only when the failure has an IncorrectReferenceException among its causes;
     * other failures change nothing. The cap is checked against the queued count plus the new
     * missing entities: with a limit of 100, 70 queued and 40 new the total is 110, so none of the
     * new references are added.
     */
    @Override
    public void scheduleForcedImportOfMissingEntriesIfNeeded(@NotNull Throwable e) {
        IncorrectReferenceException referenceException = RestoException.getCauseOfType(e, IncorrectReferenceException.class);
        if (referenceException != null) {
            int size = referenceException.getMissingEntities().size();
            int total = size + missingReferences.size();
            int limit = restoProperties.getReplicationReferencedEntitiesLimit();
            if (total <= limit) {
                LOG.warn.format("Scheduling forced import of %d missing referenced entities, %d total. Limit is %d",
                        size, total, limit);
                missingReferences.addAll(referenceException.getMissingReferences());
            } else {
                LOG.warn.format("NOT scheduling forced import of %d missing referenced entities, %d total: " +
                        "limit is %d", size, total, limit);
            }
        }
    }

}
