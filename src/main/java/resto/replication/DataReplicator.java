/*
 * Wraps the base replicator's replicate, forcedServiceImport and forcedServiceExport so they run
 * only on a registered non-chain node and only when the shared controller is idle. Each call
 * passes through startReplication, which checks the node and then, under the static LOCK, starts
 * the controller and remembers it in a thread-local. endReplication runs in finally and resets the
 * controller only if it is still the one this thread started. interruptCurrentReplicationIfExists
 * interrupts the running controller and installs a fresh one. getCaller attaches the current
 * controller to each remote service caller.
 */
package resto.replication;

import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.localization.generated.RestoServerErrors;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.dao.AbstractReplicationDao;
import resto.replication.export.CompositeDataExporter;
import resto.replication.importer.CompositeDataImporter;
import resto.utils.log4j.RestoLogger;

/**
 * Осуществляет репликацию данных между нодами.
 */
public class DataReplicator extends AbstractDataReplicator {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Static, so every DataReplicator instance serializes on this one lock. It is reentrant, which
     * lets methods holding it call isReplicationInProgress, which locks again.
     */
    public static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * Not final because interruption replaces it. It is read and replaced under LOCK, and its idle
     * state is what marks a replication as running.
     */
    private OperationProcessController replicationProcessController = new OperationProcessController();
    /**
     * Records, per thread, which controller that thread started. This lets endReplication tell
     * whether the controller has been swapped by an interrupt in the meantime.
     */
    private final ThreadLocal<OperationProcessController> startedProcessController = new ThreadLocal<>();

    public DataReplicator(
            EntityManager em,
            AbstractReplicationDao replicationDao,
            @NotNull CompositeDataExporter exporter,
            @NotNull CompositeDataImporter importer,
            ForcedReplicationClassesManager forcedReplicationClassesManager,
            @NotNull ReplicationModelAdapter replicationModelAdapter,
            @NotNull EntitiesDatabaseSynchronizer dbSynchronizer,
            @NotNull RestoProperties restoProperties) {
        super(em,
                replicationDao,
                importer,
                exporter,
                forcedReplicationClassesManager,
                replicationModelAdapter,
                dbSynchronizer,
                restoProperties);
    }

    @Override
    public BackRegistrationResult replicate(ReplicationExecutionSettings executionSettings,
                                            Set<ReplicationMode> modes) {
        LOG.debug.format("Starting replication in modes %s with settings %s", modes, executionSettings);

        // Called before the try block. If it throws because of a chain node, an unregistered node
        // or a busy controller, endReplication is skipped, so a rejected call cannot reset another
        // thread's running controller.
        startReplication();

        try {
            return super.replicate(executionSettings, modes);
        } finally {
            endReplication();
        }
    }

    @Override
    public ReplicationResult forcedServiceImport(ReplicationConfig config, int revisionFrom,
                                                 ReplicationExecutionSettings executionSettings) {
        startReplication();
        try {
            return super.forcedServiceImport(config, revisionFrom, executionSettings);
        } finally {
            endReplication();
        }
    }

    @Override
    public ReplicationResult forcedServiceExport(ReplicationConfig config, int revisionFrom,
                                                 Date dateFrom, ReplicationExecutionSettings executionSettings) {
        startReplication();
        try {
            return super.forcedServiceExport(config, revisionFrom, dateFrom, executionSettings);
        } finally {
            endReplication();
        }
    }

    private void startReplication() throws DisplayableException {
        ServerInstance serverInstance = RestoServiceLocator.get(AbstractReplicationDao.class).getServerInstance();
        // Node checks run before taking the lock, so misconfigured nodes fail without touching the
        // controller.
        if (serverInstance.getCurrentNode().isChainNode()) {
            throw DisplayableException.error(RestoServerErrors.Replication_cant_be_initiated_by_chain);
        }
        if (!serverInstance.isRegistered()) {
            throw DisplayableException.error(RestoServerErrors.Replication_node_is_not_connected_to_chain,
                    BrandInfo.SERVER_INSTANCE);
        }

        LOCK.lock();
        try {
            // The busy check and start happen under the same lock hold. This prevents two threads
            // from both seeing an idle controller and both starting it.
            if (isReplicationInProgress()) {
                LOG.warn.format("Another replication is in progress: %s", replicationProcessController);
                throw DisplayableException.error(RestoServerErrors.Replication_is_already_in_progress);
            }
            replicationProcessController.start();
            startedProcessController.set(replicationProcessController);
        } finally {
            LOCK.unlock();
        }
    }

    private void endReplication() {
        LOCK.lock();
        try {
            // The thread-local is cleared before the comparison, so the thread never carries a
            // stale controller into its next call. The reference comparison leaves a replacement
            // controller alone.
            OperationProcessController started = startedProcessController.get();
            startedProcessController.remove();
            if (started == replicationProcessController) {
                replicationProcessController.reset();
            }
        } finally {
            LOCK.unlock();
        }
    }

    public boolean isReplicationInProgress() {
        LOCK.lock();
        try {
            // A controller that is not idle means a replication has started and not yet been reset
            // or replaced.
            return !replicationProcessController.isIdle();
        } finally {
            LOCK.unlock();
        }
    }

    public void interruptCurrentReplicationIfExists() {
        LOCK.lock();
        try {
            if (isReplicationInProgress()) {
                try {
                    LOG.info("Ongoing replication will be interrupted: " + replicationProcessController.toString());
                    replicationProcessController.interrupt();
                    // A fresh controller is installed so the next replication does not inherit the
                    // interrupted state; the interrupted run's endReplication leaves this new
                    // one untouched.
                    replicationProcessController = new OperationProcessController();
                } catch (Exception e) {
                    // If interrupt throws, the assignment above it is skipped. The old controller
                    // then stays installed and the failure is only logged.
                    LOG.warn.format(e, "Failed to interrupt ongoing replication");
                }
            }
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    @GuardedBy("LOCK")
    protected RemoteServiceCaller getCaller(ReplicationExecutionSettings executionSettings) {
        // The caller receives whichever controller is current when it is created, which is how
        // interrupting that controller is wired into remote calls.
        RemoteServiceCaller serviceCaller = super.getCaller(executionSettings);
        serviceCaller.setProcessController(replicationProcessController);
        return serviceCaller;
    }

    @NotNull
    @Override
    public CompositeDataExporter getExporter() {
        return super.getExporter();
    }

    @NotNull
    @Override
    public CompositeDataImporter getImporter() {
        return super.getImporter();
    }

    @NotNull
    @Override
    public ImmutableSet getCurrentModelChangeSet() {
        return super.getCurrentModelChangeSet();
    }

    @NotNull
    @Override
    public ReplicationModelAdapter getReplicationModelAdapter() {
        return super.getReplicationModelAdapter();
    }
}
