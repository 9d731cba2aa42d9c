/*
 * Serves the remote "replication" calls through which a chain node and department nodes exchange
 * entity update packets: exportEntitiesUpdate builds a packet for a registered department node,
 * importEntitiesUpdate applies an incoming one, and checkReplicationPull tells a caller whether a
 * pull may start now. Export always, and import when this node is the chain, first validates the
 * peer inside a transaction with checkRmsRegisteredAndUpdateEntities; on the chain it also checks
 * a license connection cached per installation id in a static map. After the work, each path
 * records a ReplicationEvent, advances ReplicationState and, on the chain, updates the
 * department's SynchroEntity. A failure is recorded in a separate transaction and then rethrown.
 * Replication configs are found per department and mode, deep-cloned for that department, and
 * refreshed on import against the default config for the same mode.
 */
package resto.replication;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.chain.monitoring.SynchroEntityStatus;
import resto.chain.monitoring.dao.SyncroEntityDao;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.db.XmlAsValue;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionDao;
import resto.db.upgrade.XMLValue;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.licensing.GetConnectionResult;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerErrors;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.backoffice.ReplicationSlaveServerService;
import resto.replication.backoffice.SlaveReplicationHolder;
import resto.replication.check.CheckReplicationResponse;
import resto.replication.check.CheckReplicationStatus;
import resto.replication.conversion.AssumedChangeSetsHolder;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.dao.AbstractReplicationDao;
import resto.replication.dao.ReplicationDao;
import resto.rpc.MethodCallSemaphore;
import resto.rpc.NotTransacted;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServicesServlet;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

@RemoteService(name = "replication")
public class ReplicationService {
    private static final @NotNull RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Maps an installation id to the license connection id last obtained for it, so a node that
     * replicates repeatedly reuses one connection while the license service still accepts it;
     * entries live for the life of the class.
     */
    private static final Map<Guid, Guid> CHILD_NODES_WITH_LICENSE_CONNECTIONS = Maps.newHashMap();

    /**
     * Reuses the cached connection for the installation id if the license service still accepts it
     * for the chain connector module; otherwise drops the stale entry, requests a new connection
     * and caches it. If no connection can be obtained, the license service's message is thrown as
     * a DisplayableException, which aborts the surrounding replication call.
     */
    private static void checkExistingLicenseConnectionOrGetNew(@NotNull Guid installationId) {
        ModuleId moduleId = ModuleId.RMS_CHAIN_CONNECTOR;
        if (CHILD_NODES_WITH_LICENSE_CONNECTIONS.containsKey(installationId)) {
            Guid existingConnectionId = CHILD_NODES_WITH_LICENSE_CONNECTIONS.get(installationId);
            if (LicenseService.isValidConnectionIdForModule(
                    existingConnectionId, moduleId.getValue())) {
                return;
            }
            // Removed before the new request so that, if getConnection fails below, no invalid id
            // stays cached for this installation.
            CHILD_NODES_WITH_LICENSE_CONNECTIONS.remove(installationId);
        }
        GetConnectionResult res = LicenseService.getConnection(moduleId.getValue());
        if (!res.isSuccess()) {
            throw new DisplayableException(res.getErrorMessage());
        }
        CHILD_NODES_WITH_LICENSE_CONNECTIONS.put(installationId, res.getConnectionId());
    }

    /**
     * Wraps the legacy arguments into a ReplicationRequest with no additional department
     * revisions, no custom config and an empty model change set, then delegates to
     * exportEntitiesUpdate.
     */
    @Deprecated
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @IgnoreUsageCheck("Оставлена для обратной совместимости репликации")
    @RefuseWhileStarting
    public static ReplicationResult getEntitiesUpdateWithAsyncConfirm(@Arg("serverNode") ServerNode serverNode,
                                                                      @Arg("revisionFrom") int revisionFrom,
                                                                      @Arg("installationId") String installationId) {
        // The empty map means only the single main revision is sent; no per-department revisions
        // are passed on.
        RevisionConfig revisionConfig = new RevisionConfig(revisionFrom, Collections.emptyMap());
        Guid installationIdGuid = ServerNode.parseOldInstallationId(installationId);
        ReplicationRequest request = ReplicationRequest.createExportRequest(serverNode, revisionConfig, null,
                installationIdGuid)
                .withModelChangeSet(Collections.emptySet());
        return exportEntitiesUpdate(request);
    }

    /**
     * Same as the plain legacy export, but also carries a caller-supplied config through
     * customConfig and accepts installation ids that are not GUIDs.
     */
    @Deprecated // Оставлена для обратной совместимости репликации с RMS до 1.4 SP4
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @IgnoreUsageCheck("RMS-18314 Оставлена для обратной совместимости репликации с RMS до 1.4 SP4")
    @RefuseWhileStarting
    public static ReplicationResult getEntitiesCustomUpdateWithAsyncConfirm(@Arg("serverNode") ServerNode serverNode,
                                                                            @Arg("revisionFrom") int revisionFrom,
                                                                            @Arg("config") ByValue<ReplicationConfig> configByValue,
                                                                            @Arg("installationId") String installationId) {
        RevisionConfig revisionConfig = new RevisionConfig(revisionFrom, Collections.emptyMap());
        // A string that fails parseUUID is turned into a Guid by Guid.named, so the same string
        // always maps to the same installation key.
        Guid instalationIdGuid;
        try {
            instalationIdGuid = Guid.parseUUID(installationId);
        } catch (RestoException e) {
            //если installationId пришел не в формате guid
            //то используем его как ключ
            instalationIdGuid = Guid.named(installationId);
        }
        ReplicationRequest request = ReplicationRequest.createExportRequest(serverNode, revisionConfig, null,
                instalationIdGuid)
                .customConfig(configByValue)
                .withModelChangeSet(Collections.emptySet());

        return exportEntitiesUpdate(request);
    }

    /**
     * Runs the same decision as checkReplicationPull and returns only the legacy name of the
     * resulting status.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @IgnoreUsageCheck("RMS-49712 Оставлена для обратной совместимости репликации с RMS до 7.3")
    @RefuseWhileStarting
    public static @NotNull String checkReplicationRequiredPossible(@Arg("remoteRMS") @NotNull Guid remoteRMS) {
        return checkReplicationPull(remoteRMS).getStatus().getLegacyName();
    }

    /**
     * Decides whether the department node identified by remoteRMS may pull now. An unknown
     * department is allowed only when the same lookup error repeats. If no export semaphore is
     * configured, concurrency is not checked. Otherwise the total and batch permit limits are
     * applied first; a pending forced replication for the department then gives REQUIRED, and the
     * global allowSchedules flag gives ALLOWED or DENIED.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @RefuseWhileStarting
    public static @NotNull CheckReplicationResponse checkReplicationPull(@Arg("remoteRMS") @NotNull Guid remoteRMS) {
        DepartmentEntity department;
        try {
            department = RestoServiceLocator.get(EntityManager.class).getStrict(DepartmentEntity.class, remoteRMS);
        } catch (RuntimeException e) {
            // Для неизвестной рмс репликация разрешается, если такая же ошибка возникает повторно
            if (RepeatExceptionHolder.INSTANCE.isOccurredAgain(remoteRMS, e)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug.format("Replication is allowed for unknown RMS %s: %s",
                            remoteRMS, RestoException.getAllCausesMessage(". ", e));
                }
                return new CheckReplicationResponse(CheckReplicationStatus.ALLOWED, null);
            }
            // The first occurrence of the error is rethrown; only a repeat of the same error for
            // this id lets replication go ahead.
            throw e;
        }
        MethodCallSemaphore semaphore = RestrictionsHandler.INSTANCE.getSemaphoreById(
                "replicationExportSemaphore");
        ReplicationStateSettings rss = RestoServiceLocator.get(ReplicationDao.class).getOrCreateStateSettings();
        // Without a semaphore the number of running exports is unknown, so only the forced request
        // and schedule flag are consulted.
        if (semaphore == null) {
            if (rss.containsDepartmentToReplicateNow(department)) {
                LOG.debug.format("Replication requested by iikoChain (unknown concurrent): %s", department);
                return new CheckReplicationResponse(CheckReplicationStatus.REQUIRED, null);
            }
            if (rss.isAllowSchedules()) {
                LOG.debug.format("Replication is allowed (unknown concurrent): %s", department);
                return new CheckReplicationResponse(CheckReplicationStatus.ALLOWED, null);
            }
            LOG.debug.format("All replication schedules are temporary disabled (" +
                    "ReplicationStateSettings.allowSchedules): %s", department);
            return new CheckReplicationResponse(CheckReplicationStatus.DENIED, null);
        }
        int batchLimit = RestoServiceLocator.get(RestoProperties.class).getReplicationParallelThreadBatchLimit();
        int totalLimit = semaphore.getPermitsLimit();
        int available = semaphore.availablePermits();
        // Permits already taken equal the running exports; for example, a limit of 10 with 3
        // available gives 7 concurrent exports.
        int currentCount = totalLimit - available;
        // With no free permit the pull is denied even if a forced replication is pending for this
        // department.
        if (available == 0) {
            LOG.debug.format("Replication delayed " +
                    "(replication-parallel-thread-total-limit=%d exceeded: %d): %s", totalLimit, currentCount, department);
            return new CheckReplicationResponse(CheckReplicationStatus.DENIED, null);
        }
        // The batch limit applies only when it is positive and smaller than the total limit. For
        // example, batch 5, total 10, 7 running: 5 > 0, 10 > 5 and 7 >= 5, so the pull is denied
        // although 3 permits remain free.
        if (batchLimit > 0 && totalLimit > batchLimit && currentCount >= batchLimit) {
            LOG.debug.format("Replication delayed " +
                    "(replication-parallel-thread-batch-limit=%d exceeded: %d): %s", batchLimit, currentCount, department);
            return new CheckReplicationResponse(CheckReplicationStatus.DENIED, null);
        }

        // Reached only when capacity remains; a pending forced replication takes precedence over
        // the allowSchedules flag, so it runs even while schedules are disabled.
        if (rss.containsDepartmentToReplicateNow(department)) {
            LOG.debug.format("Replication requested by iikoChain (%d concurrent): %s", currentCount, department);
            return new CheckReplicationResponse(CheckReplicationStatus.REQUIRED, null);
        }
        if (rss.isAllowSchedules()) {
            LOG.debug.format("Replication is allowed (%d concurrent): %s", currentCount, department);
            return new CheckReplicationResponse(CheckReplicationStatus.ALLOWED, null);
        }
        LOG.debug.format("All replication schedules are temporary disabled (" +
                "ReplicationStateSettings.allowSchedules): %s", department);
        return new CheckReplicationResponse(CheckReplicationStatus.DENIED, null);
    }

    /**
     * Handles a status pushed to this node. REQUIRED starts a forced replication with a localized
     * reason and SCHEDULED runs the predefined replication; any other status throws.
     */
    @IgnoreUsageCheck("RMS-49712 сделано заранее в 7.3 для будущих пушей со стороны чейна, еще не реализованных")
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @RefuseWhileStarting
    public @NotNull BackRegistrationResult checkReplicationPush(@Arg("check") @NotNull CheckReplicationResponse check) {
        switch (check.getStatus()) {
            case REQUIRED:
                // Marks the current session as a server client when it is the concrete
                // implementation; other or absent sessions are left unchanged.
                TerminalSession terminalSession = TerminalSessionImpl.tryGet();
                if (terminalSession instanceof TerminalSessionImpl) {
                    ((TerminalSessionImpl) terminalSession).setClientType("SERVER");
                }
                return ReplicationSlaveServerService.runForcedReplicationInternal(LocalizationUtil.getMessage(
                        RestoServerErrors.ForcedDataSharingByChain));
            case SCHEDULED:
                // A null mode set from the caller means every ReplicationMode is run.
                Set<ReplicationMode> modes = check.getReplicationModes() == null ?
                        EnumSet.allOf(ReplicationMode.class) : check.getReplicationModes();
                DataReplicator dataReplicator = RestoServiceLocator.get(DataReplicator.class);
                return SlaveReplicationHolder.doReplicationAsPredefined(dataReplicator, modes);
            default:
                throw RestoException.format("Replication check status not supported: " +
                        "%s.%s", check.getStatus().getClass(), check.getStatus().name());
        }
    }

    /**
     * Экспортирует обновления сущностей для узла по запросу репликации.
     * @param exportRequest запрос на репликацию
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @RefuseWhileStarting
    public static ReplicationResult exportEntitiesUpdate(@Arg("exportRequest") @NotNull ReplicationRequest exportRequest) {
        // Start time is taken before any work, so the recorded exchange time covers validation,
        // packet collection and event saving.
        long startExchangeNanos = System.nanoTime();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        AbstractReplicationDao replicationDao = RestoServiceLocator.get(AbstractReplicationDao.class);
        ServerNode serverNode = exportRequest.getServerNode();
        // The installation id from the request is normalised the same way as in the legacy entry
        // points before it is compared with the stored node.
        Guid installationId = ServerNode.parseOldInstallationId(exportRequest.getInstallationId());
        HttpServletRequest httpRequest = ServicesServlet.getHttpRequest();
        // Outside an HTTP request no remote address is known, and the node's stored host is then
        // left untouched.
        String remoteAddress = httpRequest == null ? null : httpRequest.getRemoteAddr();


        // Validation and node updates run and commit in their own transaction before the
        // potentially long read-only export starts.
        ReplicationConfig config = em.callTransacted(() -> {
            ReplicationConfig replicationConfig = exportRequest.getReplicationConfig();

            checkRmsRegisteredAndUpdateEntities(
                    serverNode,
                    installationId,
                    remoteAddress,
                    exportRequest.getModelChangeSet()
            );

            // The license check happens only when this server's current node is the chain.
            if (replicationDao.getServerInstance().getCurrentNode().isChainNode()) {
                checkExistingLicenseConnectionOrGetNew(installationId);
            }

            return replicationConfig;
        });

        //результат репликации нужно дотянуть даже если возникла ошибка
        AtomicReference<ReplicationResult> resultRef = new AtomicReference<>();
        // The node is loaded again here because the one from the request is not attached to the
        // current persistence context.
        ServerNode txAttachedServerNode = em.getStrict(ServerNode.class, serverNode.getId());
        DepartmentEntity department = txAttachedServerNode.getRmsDepartment();
        // Must run before collecting data, since createReplicationResult reads the additional
        // department revisions from the request.
        updateExportRequestForCallCenter(exportRequest, department);

        try {

            boolean readonly = true;
            boolean lazyResult = false;
            // Deadlock retry is enabled only when no Hibernate session is already open, that is,
            // when collectDataByRequest opens its own session.
            boolean retryOnDeadlock = !HibernateSession.isOpened();

            ReplicationResult result = collectDataByRequest(exportRequest, replicationDao, serverNode, config,
                    false, readonly, lazyResult, retryOnDeadlock);

            // A processor may ask for the export to be repeated; the second pass is marked with
            // dataExportRepeated = true and its result replaces the first.
            if (result.isRepeatReplication()) {
                LOG.info("Export data will be collected once again during replication. This is legal and can happen if " +
                        "a replication processor need to change data in the process of export.");
                // перед повторной выгрузкой изменения в БД (если такие есть) нужно сохранить
                EntitiesDatabaseSynchronizer synchronizer = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);
                // Pending in-memory changes are written to the database first, so the second read
                // sees what the first pass changed.
                synchronizer.flushNow();

                result = collectDataByRequest(exportRequest, replicationDao, serverNode, config, true,
                        readonly, lazyResult, retryOnDeadlock);
            }

            // Stored in the holder so that the lambda below and the error handler can reach the
            // result.
            resultRef.set(result);

            // The event, the replication state and the SynchroEntity are written in one
            // transaction after the packet is built.
            em.runTransacted(() -> {
                ReplicationEvent event = replicationDao.createEvent(resultRef.get());

                event.setEntitiesCount(resultRef.get().getEntitiesCount());
                event.setExchangeTime(toElapsedMillis(startExchangeNanos));
                em.save(event);
                SourceTargetPair sourceTargetPair = event.getSourceTargetPair();
                ReplicationState replicationState = replicationDao.getOrCreateState();
                // Example: last known revision 120 for the chain-to-node pair; a request starting
                // at 100 updates the state, while one starting at 130 is recorded as an event
                // only.
                if (exportRequest.getRevisionFrom() <= replicationState.getLastRevision(sourceTargetPair)) {
                    // состояние обновляется, только если пакет начинается не позже последней известной ревизии
                    replicationState.processResult(event, resultRef.get());
                }

                // Passes elapsed time 0 on success; updateSynchroEntity uses the time only when it
                // records a failure event.
                updateSynchroEntity(resultRef.get(), department, true, true, 0, null);
            });

            return resultRef.get();

        } catch (RuntimeException e) {
            // Failures from packet building and from the recording transaction both end up here.
            LOG.error.format(e, "Failed to build replication packet");

            // A new transaction reloads the node, because the failed one cannot be reused; the
            // result holder may still be null if collection failed, which updateSynchroEntity
            // accepts.
            em.runTransacted(() -> {
                ServerNode txServerNode = em.getStrict(ServerNode.class, serverNode.getId());
                DepartmentEntity nodeDepartment = txServerNode.getRmsDepartment();
                BackEvents.fireDataReplicationFailed(ReplicationMode.INCOMING.name(), nodeDepartment);
                String errorStacktrace = RestoException.formatStacktraceCutOff(e);
                updateSynchroEntity(resultRef.get(), nodeDepartment, false, true,
                        toElapsedMillis(startExchangeNanos), errorStacktrace);
            });

            // Rethrown after recording, so the remote caller still receives the error.
            throw e;
        }
    }

    /**
     * For a call-center department whose request carries no additional revisions (null or empty
     * map), substitutes the per-department revisions stored in the replication state for that
     * department. The request object is changed in place. Other departments, and requests with a
     * non-empty map, are left as they are.
     */
    private static void updateExportRequestForCallCenter(ReplicationRequest exportRequest, DepartmentEntity department) {
        // если колл-центр прислал пустой список дополнительных ревизий, берем ревизии, сохраненные в цепи
        ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);

        if (department.isCallCenter() && MapUtils.isEmpty(exportRequest.getAdditionalDepartmentsRevisions())) {
            ReplicationState replicationState = replicationDao.getOrCreateState();
            Map<Guid, Integer> storedInChain = replicationState.getDepartmentRevisionMap(department.getId());

            exportRequest.setAdditionalDepartmentsRevisions(storedInChain);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Callcenter requests empty additional revisions, exporting using revisions stored in chain: %s.", storedInChain));
            }
        }
    }

    /**
     * Builds the packet inside a Hibernate session run with the given deadlock, readonly and lazy
     * flags. The upper revision is the maximum exportable revision read at that moment, and the
     * pair always goes from this instance's chain node to the requesting node. The export is then
     * produced by the DataReplicator's exporter from the prepared result.
     */
    private static ReplicationResult collectDataByRequest(ReplicationRequest exportRequest, ReplicationDao replicationDao, ServerNode serverNode,
                                                          ReplicationConfig config, boolean dataExportRepeated,
                                                          boolean readonly, boolean lazyResult, boolean retryOnDeadlock) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return HibernateSession.exec(() -> {
            RevisionDao revisionDao = RestoServiceLocator.get(RevisionDao.class);
            // Fixed at the start of the session; changes committed after this point fall into the
            // next packet.
            int revisionTo = revisionDao.getMaxExportableRevision();
            ServerNode txAttachedServerNode = em.getStrict(ServerNode.class, serverNode.getId());
            ServerNode chainNode = replicationDao.getServerInstance().getChainNode();
            SourceTargetPair chainToRmsPair = new SourceTargetPair(
                    chainNode,
                    txAttachedServerNode
            );

            // The result carries the revision range and config the exporter relies on, so it is
            // created before the export is requested.
            ReplicationResult replicationResult = createReplicationResult(revisionTo, chainToRmsPair,
                    exportRequest, config);
            replicationResult.setDataExportRepeated(dataExportRepeated);

            DataReplicator replicator = RestoServiceLocator.get(DataReplicator.class);
            EntitiesExport<CachedEntity> entitiesExport = replicator.getExporter().getEntitiesExport(replicationResult);


            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Sending replication packet for node %s size: %d", txAttachedServerNode,
                        entitiesExport.size()));
            }
            replicationResult.setEntitiesExport(entitiesExport);
            return replicationResult;
        }, retryOnDeadlock, readonly, lazyResult);
    }

    /**
     * Combines the request's start revision and additional department revisions with the computed
     * upper revision, the config, the pair, the request's model change set and its missing
     * entities.
     */
    private static ReplicationResult createReplicationResult(int revisionTo, SourceTargetPair chainToRmsPair,
                                                             ReplicationRequest exportRequest, ReplicationConfig config) {
        RevisionConfig revisionConfig = new RevisionConfig(
                exportRequest.getRevisionFrom(), exportRequest.getAdditionalDepartmentsRevisions());

        return ReplicationResult.createReplicationResultForSpecifiedModelChangeSet(
                revisionConfig,
                revisionTo,
                config,
                chainToRmsPair,
                exportRequest.getModelChangeSet(),
                exportRequest.getMissingEntities());
    }

    /**
     * Validates that the given department node may exchange data with this server, then updates
     * its stored details. The node must not be a chain node, must be registered, and its
     * department must be registered. When installation ids are checked, the id must match the one
     * stored on the node. On success the host, the version (on both node and department) and the
     * model change set are overwritten with the caller's values.
     */
    @Transactional
    private static void checkRmsRegisteredAndUpdateEntities(@NotNull ServerNode node,
                                                            @NotNull Guid installationId,
                                                            @Nullable String remoteAddress,
                                                            @NotNull Set<String> modelChangeSet) {
        // Chain-to-chain exchange is rejected before any registration check.
        if (node.isChainNode()) {
            throw Exceptions.illegalArgument("Import from chain to chain is not supported yet");
        }

        if (!node.isRegistered()) {
            throw DisplayableException.error(RestoServerErrors.Replication_node_is_not_registered_on_chain,
                    BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN);
        }

        DepartmentEntity department = node.getRmsDepartmentStrict();
        if (!department.isRegistered()) {
            throw DisplayableException.error(RestoServerErrors.Replication_node_is_not_connected_to_chain,
                    BrandInfo.SERVER_INSTANCE);
        }

        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);

        // Called before the comparison so that a node without a stored id takes the incoming one
        // and skips the mismatch check.
        boolean idHasSynced = setInstallationIdForOldVersions(node, installationId);
        // The mismatch error is raised only when the id was not just assigned and the
        // installation-id check is enabled in the properties.
        if (!idHasSynced && properties.isCheckInstallationId() && !installationId.equals(node.getInstallationId())) {
            throw DisplayableException.error(RestoServerErrors.Replication_node_id_modification_detected,
                    BrandInfo.SERVER_INSTANCE);
        }

        // The node changes below must be made inside the executor context.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // A node without an id, or a call without a remote address, keeps its previous host.
        if (node.getId() != null && remoteAddress != null) {
            node.setHost(remoteAddress);
        }

        TerminalSession terminalSession = TerminalSessionImpl.tryGet();

        // The version is updated only when the session reports a non-empty client version; short
        // and long forms are normalised to the long description.
        if (terminalSession != null && StringUtils.isNotEmpty(terminalSession.getClientVersion())) {
            Version version = Version.fromShortOrLongDescription(terminalSession.getClientVersion());

            node.setVersion(version.getLongDescription());
            department.setVersion(version.getLongDescription());
        }
        // Copied into a TreeSet, so the stored change set is sorted and free of duplicates
        // whatever collection the caller passed.
        node.setModelChangeSet(new TreeSet<>(modelChangeSet));

    }

    /**
     * Returns true when the node's stored installation id equals Guid.EMPTY, assigning the
     * incoming id if it differs; returns false for nodes that already have an id, leaving them
     * unchanged.
     */
    private static boolean setInstallationIdForOldVersions(ServerNode node, Guid installationId) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        //для узлов, не поддерживающих installationId
        if (Guid.EMPTY.equals(node.getInstallationId())) {
            // Logs and assigns only when the values differ, so an incoming Guid.EMPTY leaves the
            // node as it is but still returns true.
            if (!Objects.equals(installationId, node.getInstallationId())) {
                LOG.info(String.format("Assigning installationId %s to %s", installationId, node));
                node.setInstallationId(installationId);
            }
            return true;
        }
        return false;
    }

    /**
     * Импортирует пакет репликации, пришедший от другого узла.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @RefuseWhileStarting
    public static void importEntitiesUpdate(@Arg("update") ReplicationResult result,
                                            @Arg("installationId") String installationId) {
        // Start time for the exchange duration; the import path also records the elapsed time on
        // failure.
        long startExchangeNanos = System.nanoTime();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        AbstractReplicationDao dao = RestoServiceLocator.get(AbstractReplicationDao.class);

        // The incoming config is changed in place before import, so its class list reflects this
        // server's replication metadata.
        refreshReplicationConfig(result.getReplicationConfig());
        try {
            // The whole import runs in one transaction; ReplicationHelper may preload data and run
            // it again.
            ReplicationHelper.runAndTryPreloadIfNeeded(result, () -> em.runTransacted(() -> {
                EntityUtil.resolveReferences(result);

                ServerNode thisNode = dao.getServerInstance().getCurrentNode();

                SourceTargetPair sourceTargetPair = result.getSourceTargetPair();
                DepartmentEntity department = sourceTargetPair.getSource().getRmsDepartment();

                // A packet addressed to another node is rejected before anything is imported.
                if (!sourceTargetPair.getTarget().equals(thisNode)) {
                    throw Exceptions.illegalArgument("Target node is not this node: %s. This node: %s",
                            sourceTargetPair.getTarget(), thisNode);
                }

                // On the chain, the sending node is validated like an exporting caller, without a
                // remote address. On a department node, only packets coming from the chain are
                // accepted.
                if (thisNode.isChainNode()) {
                    Guid installationIdGuid = ServerNode.parseOldInstallationId(installationId);
                    checkRmsRegisteredAndUpdateEntities(
                            sourceTargetPair.getSource(), installationIdGuid, null, result.getModelChangeSet());
                    checkExistingLicenseConnectionOrGetNew(installationIdGuid);
                } else if (!sourceTargetPair.getSource().isChainNode()) {
                    throw Exceptions.illegalArgument("Source node is not chain: %s",
                            sourceTargetPair.getSource());
                }

                // The last revision already imported for this source and target pair defines where
                // the next packet may start.
                final int lastRevision = getLastRevision(sourceTargetPair.getSource(), sourceTargetPair.getTarget());
                // A gap is not allowed. Example: last imported revision 120; a packet 130..150
                // throws, while 100..150 is imported.
                if (result.getRevisionFrom() > lastRevision) {
                    throw RestoException.format(
                            "Attempt to import replication packet with start revision greater that last imported revision " +
                                    "for node %s. Last revision: %d, incoming start revision: %d",
                            result.getSourceTargetPair().getSource(), lastRevision, result.getRevisionFrom());
                }
                // An overlapping older packet, for example 100..110 after 120, is only logged and
                // still imported.
                if (result.getRevisionTo() < lastRevision) {
                    LOG.warn.format(
                            "Possible import of deprecated revision from node %s. Last revision: %d, incoming revision: %d",
                            result.getSourceTargetPair().getSource(), lastRevision, result.getRevisionTo());
                }
                // Equal start and end revisions are logged with the source node and its
                // department, but the packet is still imported.
                if (result.getRevisionFrom() == result.getRevisionTo()) {
                    LOG.warn.format(
                            "Replication packet start revision and end revision are same: %d..%d. " +
                                    "This occasionally happens during heavy DB updates on iikoRMS. " +
                                    "However, previous versions of iikoRMS may stuck in this state due to bug in DB exception handling. " +
                                    "Please, update or restart them if this problem persists. Node: %s, department: %s",
                            result.getRevisionFrom(), result.getRevisionTo(), result.getSourceTargetPair().getSource(),
                            result.getSourceTargetPair().getSource().getSingleDepartmentOrNull()
                    );
                }

                // Entities are imported first; the event and the state are written only if import
                // succeeds, within the same transaction.
                RestoServiceLocator.get(DataReplicator.class).getImporter().importEntities(result);
                ReplicationEvent event = dao.createEvent(result);
                event.setDepartment(department);
                event.setExchangeTime(toElapsedMillis(startExchangeNanos));
                event.setEntitiesCount(result.getEntitiesCount());

                event.save();
                // Unlike the export path, the state is advanced for every packet that passes the
                // checks above.
                dao.getOrCreateState().processResult(event, result);

                BackEvents.fireDataReplicationSucceeded(result.getReplicationConfig().getName(), department);
                updateSynchroEntity(result, department, true, false, 0, null);
            }));
            // Flushes pending entity changes only after the import transaction has completed
            // without error.
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
        } catch (RuntimeException e) {
            // Failure is recorded in a fresh transaction, since the import transaction has already
            // been abandoned.
            em.runTransacted(() -> {
                // повторно разрешаем ссылки пакета перед записью ошибки
                EntityUtil.resolveReferences(result);
                DepartmentEntity department = result.getSourceTargetPair().getSource().getRmsDepartment();
                LOG.error.format(e, "Failed to import replication packet for %s", department);
                BackEvents.fireDataReplicationFailed(result.getReplicationConfig().getName(), department);
                String errorStacktrace = RestoException.formatStacktraceCutOff(e);
                updateSynchroEntity(result, department, false, false, toElapsedMillis(startExchangeNanos), errorStacktrace);
            });
            // Rethrown after recording, so the sender sees the import failure.
            throw e;
        }
    }

    /**
     * Returns a department-specific copy of the stored config for the node's department and the
     * given mode; chain nodes are rejected with UnsupportedOperationException.
     */
    @NotNull
    public static ReplicationConfig getConfigForNode(ServerNode serverNode, ReplicationMode mode) {
        if (serverNode.isChainNode()) {
            // Инициация со стороны цепи не поддерживается
            throw new UnsupportedOperationException("Initiation by chain is not implemented");
        }
        return copyConfigForDepartment(serverNode.getRmsDepartment(), mode);
    }

    /**
     * Creates a new config with a fresh id and a localized name chosen by mode: the import name
     * for INCOMING, the export name for any other mode.
     */
    @NotNull
    public static ReplicationConfig buildDefaultConfig(ReplicationMode mode) {
        LocalizedMessages message = mode == ReplicationMode.INCOMING
                ? RestoDbSetupResources.DbSetup_ImportInChain
                : RestoDbSetupResources.DbSetup_ExportFromChain;
        ReplicationConfig config = new ReplicationConfig(Guid.next(),
                LocalizationUtil.getMessage(message), mode);
        // Fills the class list for the new config, which refreshReplicationConfig then uses as the
        // reference set of descriptions.
        config.refreshClasses();
        return config;
    }

    /**
     * Searches all non-deleted configs for exactly one whose mode matches and whose department ids
     * include the department. More than one match is an illegal state; none raises a displayable
     * error naming the department. The single match is then cloned for the department.
     */
    @NotNull
    private static ReplicationConfig copyConfigForDepartment(DepartmentEntity rmsDepartment, ReplicationMode mode) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<ReplicationConfig> configs = em.getAllNotDeletedCopy(ReplicationConfig.class)
                .stream()
                .filter(config -> config.getReplicationMode() == mode &&
                        config.getDepartmentIds().contains(rmsDepartment.getId()))
                .collect(Collectors.toList());
        if (configs.size() > 1) {
            throw Exceptions.illegalState("Too many replication configs for department: %s of mode %s: %s", rmsDepartment, mode, configs);
        }
        if (configs.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.Replication_node_export_config_not_found,
                    rmsDepartment.getName());
        }

        return cloneReplicationConfigForDepartment(configs.get(0), rmsDepartment);
    }

    /**
     * Deep-clones the stored config so that the changes below do not touch the stored entity.
     */
    @VisibleForTesting
    public static ReplicationConfig cloneReplicationConfigForDepartment(ReplicationConfig liveConfig, DepartmentEntity rmsDepartment) {
        ReplicationConfig copy = EntityUtil.deepClone(liveConfig);

        copy.refreshClasses();
        // The copy is narrowed to this one department, whatever departments the stored config
        // covers.
        copy.setDepartments(Collections.singleton(rmsDepartment));
        copy.adjustBackCompatibility(rmsDepartment, copy.getReplicationMode());

        // The start date is reset to the current period start of the cafe setup.
        copy.setDateFrom(CafeSetup.getCafe().getPeriodStartDate());

        return copy;
    }

    /**
     * Rebuilds the class descriptions of an incoming config against the default config for the
     * same mode, then returns the same object. Kept descriptions come from
     * filterReplicatedClasses. For each kept class, every subclass found in the default config
     * gets its default description with the old force-replication and only-new/only-update flags
     * copied over. Finally, excluded fields are taken from the default config.
     */
    public static ReplicationConfig refreshReplicationConfig(ReplicationConfig oldConfig) {
        final ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
        ReplicationConfig chainConfig = buildDefaultConfig(oldConfig.getReplicationMode());

        // Classes known to the default config take its description; classes known elsewhere keep
        // the old description; unknown classes are dropped.
        Set<ClassDescription> oldDescriptions = filterReplicatedClasses(oldConfig, chainConfig);

        // Built once and kept in insertion order; the subclass lookups below search only this set.
        Set<? extends Class<?>> chainClasses = chainConfig.getSupportedClasses().stream()
                .map(description -> description.getReplicatedClass(classResolver))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Keyed by class, so if two kept descriptions resolve to the same class only the later one
        // drives the subclass expansion.
        Map<Class<?>, ClassDescription> map = new LinkedHashMap<>();
        for (ClassDescription cd : oldDescriptions) {
            map.put(cd.getReplicatedClass(classResolver), cd);
        }
        for (Map.Entry<Class<?>, ClassDescription> entry : map.entrySet()) {
            Class forceReplicatedClass = entry.getKey();
            ClassDescription description = entry.getValue();

            Collection<Class<? extends CachedEntity>> noDescription = new LinkedList<>();
            Map<Class<? extends CachedEntity>, Collection<ClassDescription>> severalDescriptions = new LinkedHashMap<>();
            // Only subclasses present in the default config are expanded; subclasses absent from
            // it are never added.
            Set<Class<? extends CachedEntity>> subClasses = ReflectionUtil.getSubclasses(chainClasses, forceReplicatedClass);

            StringBuilder sb = new StringBuilder();
            for (Class<? extends CachedEntity> subClass : subClasses) {
                Collection<ClassDescription> cd = getDescriptionByClass(chainConfig, subClass);
                // With exactly one default description the flags are copied onto it; adding it to
                // a LinkedHashSet keeps at most one copy of each equal description.
                if (cd.size() == 1) {
                    ClassDescription descriptionToAdd = cd.iterator().next();
                    descriptionToAdd.setForceReplication(description.isForceReplication());
                    descriptionToAdd.setOnlyNewAndOnlyUpdate(description);
                    oldDescriptions.add(descriptionToAdd);
                } else if (cd.size() > 1) {
                    // Several descriptions for one subclass: the first in list order is used, and
                    // the ambiguity is logged once per kept class after the loop.
                    severalDescriptions.put(subClass, cd);
                    sb.append(String.format("Replicated class has more than one description. Class: %s. Using first of: %s", subClass, cd));
                    ClassDescription descriptionToAdd = cd.iterator().next();
                    descriptionToAdd.setForceReplication(description.isForceReplication());
                    descriptionToAdd.setOnlyNewAndOnlyUpdate(description);
                    oldDescriptions.add(descriptionToAdd);
                } else if (cd.isEmpty()) {
                    // Subclasses with no default description are only logged and not replicated.
                    noDescription.add(subClass);
                }
            }
            if (!severalDescriptions.isEmpty()) {
                LOG.warn(sb.toString());
            }
            if (!noDescription.isEmpty()) {
                LOG.warn.format("Replicated classes have no descriptions: %s", noDescription);
            }
        }

        // Excluded fields always follow the default config, overriding whatever the incoming
        // descriptions carried.
        oldConfig.setClasses(addExcludedFields(oldDescriptions, chainConfig));

        return oldConfig;
    }

    /**
     * Splits the old config's classes into three groups: those the new config describes (the new
     * description is kept), those the metadata repository does not list at all (dropped and
     * logged), and those the repository lists but the new config lacks for this mode (the old
     * description is kept and logged). The returned set keeps the old config's order.
     */
    private static Set<ClassDescription> filterReplicatedClasses(ReplicationConfig oldVersionConfig, ReplicationConfig newVersionConfig) {
        Set<ClassDescription> descriptions = new LinkedHashSet<>();
        ReplicationMetadataRepository repository = RestoServiceLocator.get(ReplicationMetadataRepository.class);
        Collection<Class<? extends CachedEntity>> allowedClasses = repository.getReplicationClasses();
        Collection<String> unSupportedClasses = new LinkedHashSet<>();
        Collection<String> supportedInAnotherModeClasses = new LinkedHashSet<>();

        for (ClassDescription old : oldVersionConfig.getSupportedClasses()) {
            Class replicatedClass = old.getReplicatedClass(RestoServiceLocator.get(ClassResolver.class));
            ClassDescription classDescription = newVersionConfig.tryGetDescriptionForClass(replicatedClass);
            if (classDescription != null) {
                descriptions.add(classDescription);
            } else if (!allowedClasses.contains(replicatedClass)) {
                unSupportedClasses.add(replicatedClass.getSimpleName());
            } else {
                supportedInAnotherModeClasses.add(replicatedClass.getSimpleName());
                descriptions.add(old);
            }
        }

        if (!unSupportedClasses.isEmpty()) {
            LOG.warn.format(
                    "Following classes have no description in replication.xml for any replication mode, so they will not be replicated: %s",
                    unSupportedClasses);
        }
        if (!supportedInAnotherModeClasses.isEmpty()) {
            LOG.warn.format(
                    "Following classes have no description in replication.xml for replication mode '%s' and " +
                            "will be replicated using description from request: %s",
                    newVersionConfig.getReplicationMode(), supportedInAnotherModeClasses);
        }
        return descriptions;
    }

    /**
     * Returns every description in the config whose class equals the given class exactly, in list
     * order; an empty list means there is none.
     */
    @NotNull
    private static Collection<ClassDescription> getDescriptionByClass(ReplicationConfig config, Class clazz) {
        final ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
        return config.getSupportedClasses().stream()
                .filter(description -> description.getReplicatedClass(classResolver).equals(clazz))
                .collect(Collectors.toList());
    }

    /**
     * Copies excluded field names, fields and trim values from the new config onto each
     * description whose class it also describes; other descriptions keep theirs. The same iterable
     * is returned, changed in place.
     */
    private static Iterable<ClassDescription> addExcludedFields(Iterable<ClassDescription> classes, ReplicationConfig newVersionConfig) {
        for (ClassDescription description : classes) {
            Class forceReplicatedClass = description.getReplicatedClass(RestoServiceLocator.get(ClassResolver.class));
            ClassDescription cd = newVersionConfig.tryGetDescriptionForClass(forceReplicatedClass);

            if (cd != null) {
                description.setExcludedFieldNames(cd.getExcludedFieldNames());
                description.setExcludedFields(cd.getExcludedFields());
                description.setExcludedFieldTrimValues(cd.getExcludedFieldTrimValues());
            }
        }
        return classes;
    }

    /**
     * Returns the last revision recorded for the pair in the replication state, creating the state
     * if it does not exist yet.
     */
    @Op
    @IgnoreUsageCheck("RMS-34995 Метод оставлен для обратной совместимости репликации с RMS до 3.8")
    public static int getLastRevision(@Arg("sourceNode") ServerNode sourceNode,
                                      @Arg("targetNode") ServerNode targetNode) {
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        ReplicationState replicationState = dao.getOrCreateState();
        return replicationState.getLastRevision(new SourceTargetPair(sourceNode, targetNode));
    }

    /**
     * Returns the main revision for the pair and, when the target is not the chain node, the
     * per-department revisions stored for the target's department; for a chain target the map
     * stays null.
     */
    @Op
    public static RevisionConfig getLastRevisions(@Arg("sourceNode") @NotNull ServerNode sourceNode,
                                                  @Arg("targetNode") @NotNull ServerNode targetNode) {

        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        ReplicationState replicationState = dao.getOrCreateState();
        int mainRevision = replicationState.getLastRevision(new SourceTargetPair(sourceNode, targetNode));

        Map<Guid, Integer> additionalDepartmentsRevisions = null;
        if (!targetNode.isChainNode()) {
            additionalDepartmentsRevisions = replicationState.getDepartmentRevisionMap(targetNode.getRmsDepartment().getId());
        }

        return new RevisionConfig(mainRevision, additionalDepartmentsRevisions);
    }

    /**
     * Для обратной совместимости.
     * @see ReplicationService#getExportConfigForServerNode(ServerNode)
     */
    @Op
    @NotTransacted
    @IgnoreUsageCheck("RMS-49712 Метод оставлен для обратной совместимости репликации с RMS до 7.3")
    public static @NotNull XmlAsValue getExportConfigForNode(@Arg("node") ServerNode node) {
        // Builds the outgoing config for the node inside a transaction, serialises it to XML and
        // downgrades that XML to the given older change set, so callers from before that change
        // set can read it.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            ReplicationConfig config = getConfigForNode(node, ReplicationMode.OUTGOING);
            XMLValue xmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(ReplicationConfig.class, config));
            RestoServiceLocator.get(ReplicationModelAdapter.class)
                    .downgrade(xmlValue, "ReplicationConfig", AssumedChangeSetsHolder.CHANGE_SET_7_2_6014_0);
            return new XmlAsValue("r", xmlValue.getXml());
        });
    }

    /**
     * Returns the same outgoing config as the legacy XML variant, wrapped by value instead of
     * converted.
     */
    @Op
    public static @NotNull ByValue<ReplicationConfig> getExportConfigForServerNode(@Arg("node") ServerNode node) {
        return ByValue.wrap(getConfigForNode(node, ReplicationMode.OUTGOING));
    }

    /**
     * Records an import failure reported by a department node: fires the failure event with the
     * INCOMING mode name and updates the SynchroEntity as a failed send with no result.
     */
    @Op(dontSendEntityUpdates = true)
    public static void reportRmsImportError(
            @Arg("department") DepartmentEntity department,
            @Arg("importDurationMillis") @Nullable Integer importDurationMillis,
            @Arg("error") String error) {
        BackEvents.fireDataReplicationFailed(ReplicationMode.INCOMING.name(), department);
        // A missing duration is stored as 0 milliseconds.
        importDurationMillis = MoreObjects.firstNonNull(importDurationMillis, 0);
        updateSynchroEntity(null, department, false, true, importDurationMillis, error);
    }

    /**
     * Fires only the success event; the SynchroEntity is not updated.
     */
    @Op(dontSendEntityUpdates = true)
    public static void reportRmsImportSuccess(
            @Arg("department") DepartmentEntity department,
            @Arg("importDurationMillis") @Nullable Integer importDurationMillis) {
        BackEvents.fireDataReplicationSucceeded(ReplicationMode.INCOMING.name(), department);
    }

    /**
     * Does anything only on a chain server. It records the outcome in the department's
     * SynchroEntity, with isSend selecting the send or receive fields. The date is set on success
     * only. The error is always overwritten, so success clears it. The status combines both
     * directions, and revisions and counts come from the result when there is one. A failure also
     * writes a failed ReplicationEvent.
     */
    @Transactional
    private static void updateSynchroEntity(@Nullable ReplicationResult result,
                                            @NotNull DepartmentEntity department,
                                            boolean success,
                                            boolean isSend,
                                            long exchangeTimeMillis,
                                            @Nullable String errorStacktrace){
        if(ServerInstance.isChain()) {
            SyncroEntityDao dao = RestoServiceLocator.get(SyncroEntityDao.class);
            SynchroEntity synchroEntity = dao.getOrCreateFor(department);
            if (isSend) {
                if (success) {
                    synchroEntity.setLastSendDate(new Date());
                }
                // Storing the null error on success clears an earlier send error.
                synchroEntity.setLastSendError(errorStacktrace);
                // SUCCESS needs both directions clean: for example, a successful send while a
                // receive error is still stored gives FAILED.
                synchroEntity.setStatus(
                        success && synchroEntity.getLastReceiveError() == null ?
                        SynchroEntityStatus.SUCCESS : SynchroEntityStatus.FAILED);
            } else {
                if (success) {
                    synchroEntity.setLastReceiveDate(new Date());
                }
                synchroEntity.setLastReceiveError(errorStacktrace);
                synchroEntity.setStatus(
                        success && synchroEntity.getLastSendError() == null ?
                        SynchroEntityStatus.SUCCESS : SynchroEntityStatus.FAILED);
            }
            // With no result, as in a reported import error or an export that failed before
            // collecting data, the previous revision range and count are kept.
            if (result != null) {
                synchroEntity.setRevisionFrom(result.getRevisionFrom());
                synchroEntity.setRevisionTo(result.getRevisionTo());
                synchroEntity.setEntitiesCount(result.getEntitiesCount());
            }
            if (!success) {
                fireReplicationEventFailed(synchroEntity, exchangeTimeMillis, isSend);
            }
        }
    }

    /**
     * Creates a failed ReplicationEvent for the department's last node. Send failures use the
     * chain-to-node pair and the INCOMING config; receive failures use the node-to-chain pair and
     * the OUTGOING config. Both configs come from the lookups above, which throw when no config or
     * more than one matches.
     */
    @Transactional
    private static void fireReplicationEventFailed(SynchroEntity synchroEntity, long exchangeTimeMillis, boolean isSend){
        if (synchroEntity == null) {
            return;
        }
        ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        ServerInstance serverInstance = replicationDao.getServerInstance();
        ServerNode chainNode = serverInstance.getChainNode();
        ServerNode departmentNode = serverInstance.getDepartmentNodeLast(synchroEntity.getDepartment());
        SourceTargetPair sourceTargetPair;
        ReplicationConfig config;
        String errorMessage;

        // isSend chooses both the direction of the pair and which of the SynchroEntity's stored
        // errors goes into the event.
        if (isSend) {
            sourceTargetPair = new SourceTargetPair(chainNode, departmentNode);
            config = getConfigForNode(departmentNode, ReplicationMode.INCOMING);
            errorMessage = synchroEntity.getLastSendError();
        } else {
            sourceTargetPair = new SourceTargetPair(departmentNode, chainNode);
            config = copyConfigForDepartment(departmentNode.getRmsDepartmentStrict(), ReplicationMode.OUTGOING);
            errorMessage = synchroEntity.getLastReceiveError();
        }
        // The event references the persisted config with the same id, not the detached clone
        // produced by the lookup.
        ReplicationConfig emConfig = RestoServiceLocator.get(EntityManager.class).getStrict(ReplicationConfig.class, config.getId());
        ReplicationEvent event = replicationDao.createEvent(synchroEntity, sourceTargetPair, emConfig);
        event.setError(errorMessage);
        event.setEntitiesCount(synchroEntity.getEntitiesCount());
        event.setExchangeTime(exchangeTimeMillis);
        event.setSuccess(false);
        event.save();
    }

    /**
     * Integer division truncates to whole milliseconds; Math.toIntExact throws ArithmeticException
     * if the result does not fit in an int.
     */
    private static long toElapsedMillis(long startNanos) {
        return Math.toIntExact((System.nanoTime() - startNanos) / DateUtils.NANOS_PER_MILLI);
    }

}
