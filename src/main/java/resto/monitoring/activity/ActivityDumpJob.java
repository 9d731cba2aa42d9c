/*
 * Dumps the requests currently tracked by ActivityManager as a block of text with delimiter lines:
 * ordinary requests, then long-polling requests, each sorted by start time, then the last known
 * entity flush messages. As a scheduled job it writes only when the activity logger has trace
 * enabled. It also registers as a shutdown listener in initialize and on shutdown writes the dump
 * through the shutdown log. The LogWriter interface lets one dump routine target either sink.
 */
package resto.monitoring.activity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.servlet.ServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.ShutdownListener;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.EntitiesFlushTask;
import resto.rpc.ServiceMethodCallInfo;
import resto.util.schedule.ScheduledJob;
import resto.utils.DateUtils;
import resto.utils.ShutdownLogHelper;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class ActivityDumpJob implements ScheduledJob, ServerComponent, ShutdownListener {
    private final static RestoLogger LOG = RestoLogger.getLogger();
    /**
     * The activity logger is obtained by this name, so its level is configured under the
     * ActivityManager logger name and not under this class.
     */
    private final static String ACTIVITY_LOGGER_NAME = "resto.monitoring.activity.ActivityManager";
    private final static RestoLogger ACTIVITY_LOG = RestoLogger.getLogger(ACTIVITY_LOGGER_NAME);

    private final static String DUMP_DELIMITER = "---------------------------------------------------------------------------------------------";

    private ActivityManager activityManager;

    public ActivityDumpJob(@NotNull ActivityManager activityManager) {
        this.activityManager = activityManager;
    }


    @Override
    public void initialize() {
        // Registration happens here, not in the constructor, so the shutdown dump only occurs once
        // the component has been initialized.
        RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(this);
    }

    @Override
    public void onShutdown() {
        // On shutdown the dump always goes to the shutdown log, whatever the log levels. execute
        // then adds a copy to the activity log if trace is on. With the flag false, failures are
        // not sent to the debug logger on this path.
        logPendingRequests(ActivityDumpJob::printToOut, false);
        execute();
    }

    /**
     * периодически логируем текущую активность.
     */
    public void execute() {
        // Checking first avoids building the whole dump when nothing would be written; printToLog
        // checks again per message.
        if (ACTIVITY_LOG.isTraceEnabled()) {
            logPendingRequests(ActivityDumpJob::printToLog, true);
        }
    }

    private interface LogWriter {
        void print(@NotNull String messages, @Nullable RuntimeException e);
    }

    private void logPendingRequests(LogWriter logWriter, boolean logToDefaultLogger) {
        try {
            // Copied once so both filtering passes below work from the same list of requests.
            List<RequestInfo> requests = new ArrayList<>(activityManager.getIncomingRequests());
            logWriter.print(DUMP_DELIMITER + " Active requests (A, K - killed):", null);
            requests.stream()
                    .filter(r -> !r.isLongPolling())
                    .sorted(Comparator.comparing(ServiceMethodCallInfo::getBeginDate))
                    .forEach(request -> logWriter.print(getRequestLogMessage(request), null));

            logWriter.print(DUMP_DELIMITER + " Long-polling requests (L, K - killed):", null);
            requests.stream()
                    .filter(RequestInfo::isLongPolling)
                    .sorted(Comparator.comparing(ServiceMethodCallInfo::getBeginDate))
                    .forEach(request -> logWriter.print(getRequestLogMessage(request), null));

            logWriter.print(DUMP_DELIMITER + " Current or last known flush:", null);
            String flushMessages = EntitiesFlushTask.getLastFlushMessages();
            // When there are no flush messages, the header is followed directly by the closing
            // delimiter.
            if (flushMessages != null) {
                logWriter.print(flushMessages, null);
            }
            logWriter.print(DUMP_DELIMITER, null);
        } catch (RuntimeException e) {
            logWriter.print("Cannot dump activity", e);
            if (logToDefaultLogger && LOG.isDebugEnabled()) {
                LOG.debug("Cannot dump activity", e);
            }
        }
    }

    @NotNull
    private String getRequestLogMessage(@NotNull RequestInfo request) {
        String ipAddress = Optional.ofNullable(request.getRequest())
                .map(ServletRequest::getRemoteAddr)
                .orElse("");
        Thread thread = request.getCurrentThread();
        // The first character is "P" for long-polling requests and "A" otherwise; the second is
        // "K" for killed and "." otherwise. The duration in parentheses is in
        // hours:minutes:seconds.millis. A missing login, address or thread leaves empty brackets,
        // and a missing database process id prints "null".
        String left = String.format("%s%s(%s) %s <%s><%s><%s>[%s][%s]",
                request.isLongPolling() ? "P" : "A",
                request.isKilled() ? "K" : ".",
                ActivityHelper.getDuration(request),
                DateUtils.format(DateUtils.TIMESTAMP_FORMAT, request.getBeginDate()),
                MdcUtils.generateShortToken(request.getRequestId()),
                request.getUserLoginOrCode() == null ? "" : request.getUserLoginOrCode(),
                ipAddress,
                thread == null ? "" : thread.getName(),
                request.getDbProcessId() == null ? "null" : request.getDbProcessId()
        );
        String right = String.format("%s", request.getType().getThreadDumpLogCode());
        // The left part is padded to 100 characters and the type code right-aligned in 5, so
        // entries line up in columns. The %.500s precision cuts the parameter list to at most 500
        // characters.
        return String.format("%-100s %5s %s {%.500s}",
                left,
                right,
                request.getRequestName(),
                ActivityHelper.getParametersString(request)
        );
    }

    private static void printToLog(@NotNull String message, @Nullable RuntimeException e) {
        if (ACTIVITY_LOG.isTraceEnabled()) {
            if (e != null) {
                ACTIVITY_LOG.trace(message, e);
            } else {
                // Multi-line messages such as flush messages become one trace entry per line. With
                // an exception, the message is logged whole with the exception attached.
                for (String line : message.split("\n")) {
                    ACTIVITY_LOG.trace(line);
                }
            }
        }
    }

    private static void printToOut(@NotNull String message, @Nullable RuntimeException e) {
        // The exception becomes a single shutdown log entry: simple class name, message and stack
        // trace with one frame per line.
        if (e != null) {
            String exceptionName = e.getClass().getSimpleName();
            String stackTrace = RestoException.formatStackTraceElements("\n", e.getStackTrace());
            ShutdownLogHelper.logShutdown(String.format("%s: %s\n%s", exceptionName, message, stackTrace));
        } else {
            for (String line : message.split("\n")) {
                ShutdownLogHelper.logShutdown(line);
            }
        }
    }
}
