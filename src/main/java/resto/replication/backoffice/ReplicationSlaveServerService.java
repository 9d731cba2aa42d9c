/*
 * Runs the subordinate-server side of chain replication: it connects to and disconnects from the
 * master server through remote calls, reports connection state and starts a forced replication.
 * Connect and disconnect follow the same order. A short transaction checks preconditions and may
 * return an early result, then any running replication is interrupted and the master service is
 * called with the supplied or stored settings. Further transactions then update the local server
 * instance, replication configs and schedules. A failed remote call is logged and turned into an
 * ERROR result rather than thrown.
 */
package resto.replication.backoffice;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporatedHierarchy;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ChainConnectionSettings;
import resto.replication.DataReplicator;
import resto.replication.RemoteServerSettings;
import resto.replication.RemoteServiceCaller;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationExecutionSettings;
import resto.replication.ReplicationMode;
import resto.replication.ReplicationScheduleCreator;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.ServerNodeInfo;
import resto.replication.dao.ReplicationDao;
import resto.replication.importer.CompositeDataImporter;
import resto.replication.processor.DataProcessorUtil;
import resto.replication.processor.DataProcessorsChain;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис репликации, выполняемый на стороне подчинённого сервера.
 *
 */
@RemoteService(name = "replicationSlaveServerService")
public class ReplicationSlaveServerService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Registers this server with the master and, on a successful answer, saves the data the master
     * returned; the first transaction returns a non-null result only when a check fails.
     */
    @Op
    @NotTransacted
    public SlaveServerRegistrationResult connectToMasterServer(@Arg("settings") final RemoteServerSettings settings,
                                                               @Arg("departmentId") final String departmentId) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);

        // Проверяем правильность настроек и состояние текущего сервера на возможность выполнения регистрации.
        // Сразу выходим, если проверка не пройдена
        SlaveServerRegistrationResult result = em.callTransacted(() -> {
            // Disabled replication yields an ERROR result with a localized message, while
            // disconnectFromMasterServer throws in the same case.
            if (!isReplicationEnabled()) {
                return SlaveServerRegistrationResult.newInstance(SlaveRegistrationStatus.ERROR, LocalizationUtil.getMessage(RestoServerErrors.ThisConfigurationDoesNotReplicateIikoRMS, BrandInfo.SERVER_INSTANCE));
            }

            if (departmentId == null || departmentId.isEmpty()) {
                return SlaveServerRegistrationResult.newInstance(SlaveRegistrationStatus.ERROR, LocalizationUtil.getMessage(RestoServerErrors.SubdivisionCodeIsNotSet));
            }
            // Null signals that every check passed and registration may go on.
            return null;

        });
        if (result != null) {
            return result;
        }

        final DataReplicator replicator = RestoServiceLocator.get(DataReplicator.class);
        // Runs only after validation passes, so a rejected request leaves a running replication
        // untouched.
        replicator.interruptCurrentReplicationIfExists();

        try {

            // Saves the supplied settings, with the current node's installation id as terminal id,
            // before the master has accepted them, and returns a by-value copy of the node to
            // send.
            ByValue<ServerNodeInfo> nodeByValue = em.callTransacted(() -> {
                ServerNode currentNode = replicationDao.getServerInstance().getCurrentNode();
                settings.setTerminalId(currentNode.getInstallationId());

                ChainConnectionSettings chainConnectionSettings = replicationDao.getChainConnectionSettings();
                chainConnectionSettings.setRemoteServerSettings(settings);

                return currentNode.toByValueInfo();
            });

            RemoteServiceCaller serviceCaller = RemoteServiceCaller.newInstance(settings);
            serviceCaller.useServerLocale();
            // The master's answer carries a status and, on success, the department, chain node,
            // hierarchy, replication configs and optional exported data that the transaction below
            // saves.
            SlaveServerRegistrationResult srvResult = serviceCaller.call(ReplicationMasterServerService.class, "registerSlaveServerNode", nodeByValue, departmentId);

            // SUCCESS and SUCCESS_ALREADY_REGISTERED lead to the same local setup; any other
            // status skips it but still reaches the rescheduling below.
            if (srvResult.getRegistrationStatus() == SlaveRegistrationStatus.SUCCESS || srvResult.getRegistrationStatus() == SlaveRegistrationStatus.SUCCESS_ALREADY_REGISTERED) {

                boolean isReplicationSecretTokenEnabled = RestoServiceLocator.get(RestoProperties.class).isReplicationSecretTokenEnabled();

                em.runTransacted(() -> {

                    ServerInstance serverInstance = replicationDao.getServerInstance();
                    serverInstance.setRegistered(true);

                    // When secret tokens are enabled and the master issued a secret, the stored
                    // settings keep the secret and drop the password.
                    if (isReplicationSecretTokenEnabled && srvResult.getSecret() != null) {
                        settings.setPassword(null);
                        settings.setSecret(srvResult.getSecret());
                        ChainConnectionSettings chainConnectionSettings = replicationDao.getChainConnectionSettings();
                        chainConnectionSettings.setRemoteServerSettings(settings);
                    }

                    CompositeDataImporter importer = RestoServiceLocator.get(DataReplicator.class).getImporter();

                    // Exported entities are imported only when the master returned a replication
                    // result; its target node takes the returned department if it has none, before
                    // the processors chain runs.
                    if (srvResult.getReplicationResult() != null) {
                        final ServerNode targetNode = srvResult.getReplicationResult().getSourceTargetPair().getTarget();
                        if (targetNode.getRmsDepartment() == null) {
                            targetNode.setRmsDepartment(srvResult.getRmsDepartment().value());
                        }
                        DataProcessorUtil.filterAndProcessData(
                                srvResult.getExportingCorporatedEntities(),
                                new DataProcessorsChain(importer.getProcessors(), srvResult.getReplicationResult()),
                                LOG
                        );
                    }

                    CorporatedHierarchy hierarchy = srvResult.saveAndGetCorporatedHierarchy();
                    serverInstance.setDepartment(hierarchy.getDepartment());
                    final ServerNode chainNode = srvResult.saveAndGetChainNode();
                    serverInstance.setChainNode(chainNode);

                    // Every non-deleted replication config is marked deleted before the master's
                    // configs are saved, so the node keeps only the master's set.
                    List<ReplicationConfig> replicationConfigs = em.getAllNotDeletedCopy(ReplicationConfig.class);
                    for (ReplicationConfig replicationConfig : replicationConfigs) {
                        replicationConfig.markDeleted();
                    }

                    srvResult.saveReplicationConfigs();

                    // Called while the transaction is still open, on the result that is returned
                    // after it closes.
                    EntityUtil.deepEnsureInitialized(srvResult);
                });
            }
            // The schedule creator may be absent; when present, all schedules are rebuilt after
            // any answer that did not throw, error statuses included.
            final ReplicationScheduleCreator scheduleCreator = RestoServiceLocator.getInstance().tryGetService(ReplicationScheduleCreator.class);
            if (scheduleCreator != null) {
                em.runTransacted(scheduleCreator::rescheduleAll);
            }

            return srvResult;
        } catch (Exception e) {
            // Any exception from the transactions or the remote call becomes an ERROR result
            // carrying the exception message, and nothing is rethrown.
            LOG.warn.format(e, "Remote call failed");
            return newUnexpectedErrorResult(e);
        }
    }

    /**
     * Wraps the exception message, which may be null, in an ERROR result.
     */
    private static SlaveServerRegistrationResult newUnexpectedErrorResult(Exception e) {
        return SlaveServerRegistrationResult.newInstance(SlaveRegistrationStatus.ERROR, e.getMessage());
    }

    /**
     * Unregisters this node from the master, then clears local registration, configs and
     * schedules; throws IllegalStateException when replication is disabled.
     */
    @Op
    @NotTransacted
    public SlaveServerRegistrationResult disconnectFromMasterServer() {
        if (!isReplicationEnabled()) {
            throw Exceptions.illegalState("Replication is disabled.");
        }

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        final DataReplicator replicator = RestoServiceLocator.get(DataReplicator.class);

        // Проверяем, что текущий сервер зарегистрирован; если нет - сразу выходим с ошибкой
        final ServerNode[] serverNode = new ServerNode[1];
        // One-element arrays carry the node and settings out of the lambda, since captured locals
        // must be effectively final.
        final RemoteServerSettings[] serverSettings = new RemoteServerSettings[1];

        SlaveServerRegistrationResult result = em.callTransacted(() -> {
            ServerInstance serverInstance = replicationDao.getServerInstance();
            ChainConnectionSettings chainConnectionSettings = replicationDao.getChainConnectionSettings();

            // An unregistered node gets ERROR_NODE_NOT_REGISTERED without interrupting replication
            // or calling the master.
            if (!serverInstance.isRegistered()) {
                return SlaveServerRegistrationResult
                        .newInstance(SlaveRegistrationStatus.ERROR_NODE_NOT_REGISTERED);
            }

            serverNode[0] = EntityUtil.deepEnsureInitialized(serverInstance.getCurrentNode());
            serverSettings[0] = chainConnectionSettings.getRemoteServerSettings();
            return null;
        });

        if (result != null) {
            return result;
        }

        replicator.interruptCurrentReplicationIfExists();

        try {

            RemoteServiceCaller serviceCaller = RemoteServiceCaller.newInstance(serverSettings[0]);
            serviceCaller.useServerLocale();
            // The node is identified to the master by its id and its formatted installation id,
            // and the status the master returns becomes the result.
            SlaveRegistrationStatus status = serviceCaller.call(ReplicationMasterServerService.class, "unregistedServerNode", serverNode[0].getId(), serverNode[0].getInstallationId().format());

            result = SlaveServerRegistrationResult.newInstance(status);
        } catch (Exception e) {
            // A failed call yields ERROR but execution goes on, so the local unregistration below
            // runs whether or not the master succeeded.
            LOG.warn.format(e, "Remote call failed");
            result = newUnexpectedErrorResult(e);
        }

        // Marks the server unregistered and deletes all active configs, returning them so their
        // jobs can be unscheduled after the transaction ends.
        Collection<ReplicationConfig> deletedConfigs = em.callTransacted(() -> {
            ServerInstance serverInstance = replicationDao.getServerInstance();
            serverInstance.setRegistered(false);

            List<ReplicationConfig> replicationConfigs = em.getAllNotDeletedCopy(ReplicationConfig.class);
            for (ReplicationConfig replicationConfig : replicationConfigs) {
                replicationConfig.markDeleted();
            }
            return replicationConfigs;
        });

        // Without a schedule creator nothing is unscheduled; otherwise the jobs of each deleted
        // config and the checker job are removed.
        final ReplicationScheduleCreator scheduleCreator = RestoServiceLocator.getInstance().tryGetService(ReplicationScheduleCreator.class);
        if (scheduleCreator != null) {
            for (ReplicationConfig config : deletedConfigs) {
                scheduleCreator.unscheduleAllJobs(config);
            }
            scheduleCreator.unscheduleCheckerJob();
        }

        return result;
    }

    /**
     * Combines the stored remote settings with the registration flag; unlike the other operations
     * it is not marked NotTransacted.
     */
    @Op
    public RemoteServerStatus getRemoteServerSettings() {
        final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);

        ServerInstance serverInstance = dao.getServerInstance();
        ChainConnectionSettings chainConnectionSettings = dao.getChainConnectionSettings();

        final RemoteServerStatus remoteStatus = new RemoteServerStatus();

        remoteStatus.setRemoteServerSettings(chainConnectionSettings.getRemoteServerSettings());
        remoteStatus.setRegistered(serverInstance.isRegistered());

        return remoteStatus;
    }

    @Op
    @NotTransacted
    public BackRegistrationResult runForcedReplication() {
        // The session is relabelled only when it is a TerminalSessionImpl; a null session fails
        // instanceof and is left alone.
        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession instanceof TerminalSessionImpl) {
            ((TerminalSessionImpl) terminalSession).setClientType("SERVER");
        }
        return runForcedReplicationInternal(LocalizationUtil.getMessage(RestoServerErrors.ForcedDataSharing));
    }

    /**
     * Runs a one-off replication in every ReplicationMode under the given name and returns the
     * replicator's result.
     */
    public static BackRegistrationResult runForcedReplicationInternal(String replicationName) {
        final ReplicationExecutionSettings runOnceSettings = new ReplicationExecutionSettings(replicationName);
        return RestoServiceLocator.get(DataReplicator.class).replicate(runOnceSettings, EnumSet.allOf(ReplicationMode.class));
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    public boolean isReplicationEnabled() {
        // The enabled state comes only from the temporary replication property.
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.isTemporaryEnableReplication();
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static boolean isReplicatingRMS() {
        return ServerInstance.getCurrent().isReplicatingRMS();
    }

}
