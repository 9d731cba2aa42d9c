/*
 * Raises a watchdog warning when a replicating RMS server has gone too many hours without incoming
 * or outgoing replication. performCheck first checks the edition and server role. It then stores
 * the current period length on the RMS department and asks the ReplicationMonitor for the last
 * replication dates. A failure with an SQLException in its cause chain is logged and reported as
 * success; other runtime failures propagate. When replication is configured as disabled, a note is
 * appended to every warning text.
 */
package resto.watchdog;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Hours;

import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AsyncEntityManagerUtil;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.ReplicationMonitor;
import resto.replication.RmsHasNoDepartmentException;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

public class ReplicationChecker extends AbstractWatchDogChecker {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Compared with isGreaterThan against whole elapsed hours: with 24, a gap of 24h59m truncates
	 * to 24 and passes, while 25h warns.
	 */
	private final Hours hoursToWarnAboutMissedReplicationAfter;

    /**
     * Affects only the message text: when false, each warning built here is followed by the
     * replication-disabled note, and the check itself still runs.
     */
    private final boolean isReplicationEnabled;

	public ReplicationChecker(@NotNull RestoProperties restoProperties, boolean canRunWhileStarting) {
		this.isReplicationEnabled = restoProperties.isTemporaryEnableReplication();
		this.hoursToWarnAboutMissedReplicationAfter = Hours.hours(restoProperties.getMonitoringReplicationTimeError());
        this.canRunWhileStarting = canRunWhileStarting;
    }

    public ReplicationChecker(boolean isReplicationEnabled, Hours hoursToWarnAboutMissedReplicationAfter) {
        this.isReplicationEnabled = isReplicationEnabled;
        this.hoursToWarnAboutMissedReplicationAfter = hoursToWarnAboutMissedReplicationAfter;
    }

    @Override
	public CheckResult performCheck() {
		// Chain editions, and servers not replicating as an RMS, go straight to SUCCESS.
		if(!EditionManager.getInstance().current().isChain() && ServerInstance.getCurrent().isReplicatingRMS()) {
			try {
                savePeriodLengthIfNeeded();
                return performCheckForRms();
			} catch(RmsHasNoDepartmentException e) {
				LOG.warn.format(e, "RMS is not initialized");
				return new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_REPLICATION_RMS_IS_NOT_REGISTERED));
			} catch(RuntimeException e) {
				if(RestoException.hasCauseOfType(e, SQLException.class)) {
					LOG.warn.format(e, "Cannot connect to database to check replication status");
				} else {
					throw e;
				}
			}
		}
		return CheckResult.SUCCESS;
	}

    /**
     * Writes the period length from AsyncEntityManagerUtil onto the RMS department, inside a
     * transaction, only when the stored value is null or differs, so repeated checks issue no
     * needless writes.
     */
    private static void savePeriodLengthIfNeeded() {
        Integer periodLength =  RestoServiceLocator.get(AsyncEntityManagerUtil.class).definePeriodLength();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DepartmentEntity department = em.getSingleton(ServerInstance.class).getRmsDepartment();
        Integer savedPeriodLength = department.getPeriodLength();
        if (savedPeriodLength == null || !periodLength.equals(savedPeriodLength)) {
            em.runTransacted(() -> department.setPeriodLength(periodLength));
        }
    }

    private CheckResult performCheckForRms() {
		ReplicationMonitor replicationMonitor = RestoServiceLocator.get(ReplicationMonitor.class);
		if(replicationMonitor.isRegistered()) {
			// Incoming replication is checked first and returns on its own, so when both
			// directions are late only the incoming warning is reported.
			Hours hoursToLastIncomingReplication = Hours.hoursBetween(new DateTime(replicationMonitor.getLastIncomingReplicationDate()), new DateTime());
			if(hoursToLastIncomingReplication.isGreaterThan(hoursToWarnAboutMissedReplicationAfter)) {
				return new CheckResult(ProblemSeverity.WARNING, buildMessageWithReplicationStatus(RestoServerResources.WATCHDOG_REPLICATION_INCOMING_MISSING_WARNING, hoursToLastIncomingReplication.getHours()));
			}
			Hours hoursToLastOutgoingReplication = Hours.hoursBetween(new DateTime(replicationMonitor.getLastOutgoingReplicationDate()), new DateTime());
			if(hoursToLastOutgoingReplication.isGreaterThan(hoursToWarnAboutMissedReplicationAfter)) {
				return new CheckResult(ProblemSeverity.WARNING, buildMessageWithReplicationStatus(RestoServerResources.WATCHDOG_REPLICATION_OUTGOING_MISSING_WARNING, hoursToLastOutgoingReplication.getHours()));
			}
		} else {
			return new CheckResult(ProblemSeverity.WARNING, buildMessageWithReplicationStatus(RestoServerResources.WATCHDOG_REPLICATION_RMS_IS_NOT_REGISTERED, null));
		}
		return CheckResult.SUCCESS;
	}

	/**
	 * A null param selects the message overload without arguments, as for the not-registered text;
	 * otherwise the hour count is passed as the single argument.
	 */
	private String buildMessageWithReplicationStatus(@NotNull LocalizedMessages key, @Nullable Integer param) {
        String watchDogMessage = param == null ?
                LocalizationUtil.getMessage(key) :
                LocalizationUtil.getMessage(key, param);
        return isReplicationEnabled ?
                watchDogMessage :
                String.format("%s %s", watchDogMessage, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_REPLICATION_DISABLED));
    }
}
