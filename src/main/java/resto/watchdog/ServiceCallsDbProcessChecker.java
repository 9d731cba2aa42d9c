/*
 * Examines service calls whose database session has run past a configured number of seconds and
 * splits them by whether their database process is still alive. Calls whose process is lost are
 * killed with a database error message, and their sessions are passed to forgetSession; the check
 * still returns success. If none are lost but long calls exist, a warning lists each call with how
 * long its session has been open.
 */
package resto.watchdog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.classic.Session;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.db.maintenance.DatabaseErrorCode;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.ServiceMethodCallInfo;
import resto.utils.DateUtils;

public class ServiceCallsDbProcessChecker extends AbstractWatchDogChecker {
    private static final Logger LOG = Logger.getLogger(ServiceCallsDbProcessChecker.class);

    @NotNull
    private ActivityManager activityManager;

    /**
     * Passed to getLongRunningServiceCalls as seconds; only calls above it are examined at all.
     */
    private final int sessionDurationThresholdSec;

    public ServiceCallsDbProcessChecker(@NotNull ActivityManager activityManager, @NotNull RestoProperties restoProperties, boolean canRunWhileStarting) {
        this.activityManager = activityManager;
        this.sessionDurationThresholdSec = restoProperties.getSessionCheckDbProcessThresholdDurationSec();
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        CheckResult result = CheckResult.SUCCESS;

        Map<Session, ServiceMethodCallInfo> longServiceCalls = activityManager.getLongRunningServiceCalls(sessionDurationThresholdSec);
        if (!longServiceCalls.isEmpty()) {
            // Collecting into a new map keyed by the original Sessions cannot hit duplicate keys,
            // since they all come from one map.
            Map<Session, ServiceMethodCallInfo> lostDbProcessServiceCalls = longServiceCalls.entrySet().stream().filter(entry -> isDbProcessLost(entry.getValue()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Once any lost call is found, this run only kills; the remaining long but live calls
            // are neither killed nor listed.
            if (!lostDbProcessServiceCalls.isEmpty()) {
                //есть вызовы, отвалившиеся по потере коннекта к бд.  Их убиваем.
                lostDbProcessServiceCalls.forEach((session, serviceMethodCallInfo) -> {
                    LOG.warn(String.format("Try to kill service method call because db process lost: %s.%s",
                            serviceMethodCallInfo.getServiceClass(), serviceMethodCallInfo.getServiceMethod()));
                    ActivityManager.killCall(serviceMethodCallInfo, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_ERROR, LocalizationUtil.getEnumName(DatabaseErrorCode.DB_PROCESS_LOST)));
                    activityManager.forgetSession(session);
                });
            } else if (!longServiceCalls.isEmpty()) {
                // The leading newline puts the first call on its own line after the message text,
                // one call per line.
                String callsList = longServiceCalls.values().stream().map(this::formatServiceCall).collect(Collectors.joining("\n", "\n", ""));
                result = new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LONG_RUNNING_SESSIONS, callsList));
            }
        }

        return result;
    }

    private String formatServiceCall(ServiceMethodCallInfo callInfo) {
        return String.format("%s.%s duration: %.2fms", callInfo.getServiceClass(), callInfo.getServiceMethod(), getDuration(callInfo));
    }

    /**
     * A start time of 0 means no Hibernate session start was recorded, and the duration is
     * reported as 0; otherwise elapsed System.nanoTime is converted by DateUtils for the
     * two-decimal ms field.
     */
    private double getDuration(ServiceMethodCallInfo call) {
        long startTimeNanos = call.getCallStatistic().getHibernateSessionStartNanos();
        long durationNanos = 0;
        if(startTimeNanos != 0) {
            durationNanos = System.nanoTime() - startTimeNanos;
        }
        return DateUtils.convertNanosToMillis(durationNanos);
    }

    /**
     * Asks activityManager whether the call's DB process id is still running and lets
     * ActivityManager.isDbProcessLost turn that answer into the lost verdict.
     */
    private boolean isDbProcessLost(ServiceMethodCallInfo callInfo) {
        Integer dbProcessId = callInfo.getDbProcessId();
        Boolean isAlive = activityManager.checkDbRequestAlive(dbProcessId);
        return ActivityManager.isDbProcessLost(isAlive);
    }

    private void closeSession(Session session) {
        try {
            if (session.isConnected()) {
                session.close();
            }
        } catch (HibernateException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    private void closeConnection(Connection connection) {
        try {
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

}
