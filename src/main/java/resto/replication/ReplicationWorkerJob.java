/*
 * Runs as a Quartz job that asks the chain master whether this node's department has to be
 * replicated, and then acts on the answer. execute takes a DataReplicator from the job data and
 * passes it to performLazyCheckAndRun. That method lets one check run at a time, swaps in a system
 * terminal session for the work and restores the earlier session afterwards. The internal step
 * calls checkReplicationPull remotely and treats any call failure as DENIED. It then runs a forced
 * replication, or predefines a scheduled one in SlaveReplicationHolder, or lets the holder run a
 * replication that was predefined earlier.
 */
package resto.replication;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import resto.RestoException;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PredefinedGuids;
import resto.devices.Terminal;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.UserAuthorizer;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.backoffice.ReplicationSlaveServerService;
import resto.replication.backoffice.SlaveRegistrationStatus;
import resto.replication.backoffice.SlaveReplicationHolder;
import resto.replication.check.CheckReplicationResponse;
import resto.replication.check.CheckReplicationStatus;
import resto.replication.dao.ReplicationDao;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Задача периодической проверки принудительной репликации от мастера.
 */
public class ReplicationWorkerJob implements Job {

    private final static RestoLogger LOG = RestoLogger.getLogger();
    public final static String REPLICATION_CHECK_JOB_NAME = "checkChainForcedReplication";
    /**
     * Требуется ли принудительная репликация с мастером.
     */
    private boolean isPredefinedForced = false;

    /**
     * Key under which the DataReplicator must be put into the job data; execute fails without it.
     */
    private final static String DATA_KEY_REPLICATOR = "REPLICATOR";
    /**
     * Static, so it is shared by every instance in the JVM: a trigger that fires while a check is
     * running skips that run instead of waiting for it.
     */
    private static AtomicBoolean lock = new AtomicBoolean(false);

    /**
     * Supplies the retry count and retry interval that getCaller passes to the remote caller.
     */
    public final static ReplicationExecutionSettings SETTINGS = new ReplicationExecutionSettings("ChainReplicationChecker");

    /**
     * Reads the chain connection settings from ReplicationDao and fails at once with a
     * NullPointerException if they are absent, before any remote call is attempted.
     */
    protected RemoteServiceCaller getCaller(ReplicationExecutionSettings settings) {
        final RemoteServerSettings serverSettings = RestoServiceLocator.get(ReplicationDao.class).getChainConnectionSettings().getRemoteServerSettings();
        Objects.requireNonNull(serverSettings, "Cannot run replication: missing chain server connection settings");

        final RemoteServiceCaller caller = RemoteServiceCaller.newInstanceWithRetry(
                serverSettings,
                settings.getMaxRetryAttempts(),
                settings.getRetryInterval()
        );
        caller.useServerLocale();
        return caller;
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("%s started", this));
        }

        // The merged map combines the job detail data with the trigger data, so the replicator may
        // be supplied by either.
        JobDataMap paramsMap = jobExecutionContext.getMergedJobDataMap();

        DataReplicator replicator = (DataReplicator) paramsMap.get(DATA_KEY_REPLICATOR);
        if (replicator == null) {
            throw Exceptions.illegalState("Required job parameter is missing: %s", DATA_KEY_REPLICATOR);
        }

        performLazyCheckAndRun(replicator);
    }

    public void performLazyCheckAndRun(DataReplicator replicator) {
        // compareAndSet succeeds only for the caller that flips the flag from false to true; any
        // other caller only logs at debug level and returns.
        if (lock.compareAndSet(false, true)) {
            // Captured before the try so that the finally block has a session to restore even if
            // setTerminalSession throws.
            TerminalSession previousSession = TerminalSessionImpl.tryGet();
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Lock acquired");
                }
                previousSession = setTerminalSession();
                performLazyCheckAndRunInternal(replicator);
            } finally {
                // The session is restored and the lock released in finally, so an exception during
                // replication neither leaves the system session installed nor blocks every later
                // run.
                TerminalSessionImpl.setSession(previousSession);
                lock.set(false);
            }
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("Not performing 'checkReplicationRequiredPossible' request: replication in progress");
        }

    }

    private void performLazyCheckAndRunInternal(DataReplicator replicator) {

        // Если не удалось установить соединение к мастеру по любой причине, репликация запрещена.
        CheckReplicationResponse check = new CheckReplicationResponse(CheckReplicationStatus.DENIED, null);

        // Asks about the current node's department. If the call throws, check keeps its default
        // DENIED value and the method returns at the switch without replicating.
        try {
            check = (CheckReplicationResponse) getCaller(SETTINGS).call(ReplicationService.class,
                    "checkReplicationPull",
                    RestoServiceLocator.get(ReplicationDao.class).getCurrentNode().getRmsDepartment().getId());
        } catch (Exception e) {
            LOG.warn.format("Target Chain failed to answer 'checkReplication' request: %s", e.getMessage());
            if (LOG.isTraceEnabled()) {
                LOG.trace("Target Chain failed to answer 'checkReplication' request", e);
            }
        }

        SlaveReplicationHolder holder = RestoServiceLocator.get(SlaveReplicationHolder.class);

        // A null reply, as opposed to an exception, is outside the try and propagates as a
        // NullPointerException.
        Objects.requireNonNull(check, "Target Chain returned null to 'checkReplication' request");
        switch (check.getStatus()) {
            case REQUIRED:
                // This only sets the flag; the forced replication itself runs below the switch.
                isPredefinedForced = true;
                break;

            case SCHEDULED:
                // A null mode set from the master means every ReplicationMode value.
                Set<ReplicationMode> modes = (check.getReplicationModes() == null)
                        ? EnumSet.allOf(ReplicationMode.class)
                        : check.getReplicationModes();
                // репликация запланирована
                holder.predefineReplication(replicator, modes, null);
                break;

            case ALLOWED:
                // можно всё, никаких проблем
                break;

            // Returning here also skips a forced replication left pending by an earlier REQUIRED
            // answer.
            case DENIED:
                // нельзя - уходим
                return;

            default:
                throw RestoException.format("Replication check status not supported: %s.%s",
                        check.getStatus().getClass(),
                        check.getStatus().name());
        }

        // The flag may still be true from an earlier REQUIRED answer, so an ALLOWED or SCHEDULED
        // reply can retry a forced replication.
        if (isPredefinedForced) {
            BackRegistrationResult result = ReplicationSlaveServerService.runForcedReplicationInternal(
                    LocalizationUtil.getMessage(RestoServerErrors.ForcedDataSharingByChain)
            );
            // The flag is cleared and the holder notified on success, or when the result says a
            // retry is not needed; otherwise the flag stays set and the next run tries again.
            if (result.getStatus() == SlaveRegistrationStatus.SUCCESS
                    || !BackRegistrationResult.isNeededToRetryReplication(result)) {
                holder.reportPredefinedReplicationPerformed();
                isPredefinedForced = false;
            }
        } else {
            // The holder replicates only if something was predefined, for example by the SCHEDULED
            // branch just above.
            holder.doReplicationIfPredefined();
        }
    }

    /**
     * Устанавливает системную сессию, в рамках которой ведется репликация
     *
     * @return сессия, которая была до установки системной сессии
     */
    private TerminalSession setTerminalSession() {
        Terminal terminal = Terminal.getTerminal("rmsReplicator", "rmsReplicatorTerminal", true);
        TerminalSession terminalSession = new TerminalSessionImpl(terminal);
        // Authorizes the new session as the predefined remote system user, which the lookup may
        // return as null.
        terminalSession.back().authorize(new UserAuthorizer(getSystemReplicationUser()));
        return TerminalSessionImpl.setSession(terminalSession);
    }

    /**
     * Возвращает системного пользователя, под которым следует производить импорт реплицируемых данных.
     *
     * @return пользователь
     */
    @Nullable
    private static User getSystemReplicationUser() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Loads the user by its predefined id inside a transaction.
        return em.callTransacted(() -> em.get(User.class, PredefinedGuids.USER_SYSTEM_REMOTE.getId()));
    }
}
