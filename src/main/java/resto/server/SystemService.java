/*
 * Exposes system-level operations as a remote service: reading stored system events for a date
 * range, cancelling a running request, forcing a full garbage collection with memory statistics
 * logged around it, starting and stopping the SQL Server Windows service, and reporting watchdog
 * checks that did not succeed. Every method is static and keeps no state between calls.
 * Collaborators come from RestoServiceLocator, or from a typed criteria query for events.
 */
package resto.server;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.NotLicensed;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.threaddump.ManualThreadDumper;
import resto.utils.threaddump.MemoryStatsUtils;
import resto.watchdog.CheckResult;
import resto.watchdog.SystemWatchDog;

/**
 * Предоставляет удалённый интерфейс, дающий доступ к сведениям о состоянии системы
 */
@RemoteService(name = "systemService")
public class SystemService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd");

    @Op
    @UsesDB
    public static Collection<SystemEvent> getSystemEvents(
            final @Arg("dateFrom") Date dateFrom,
            final @Arg("dateTo") Date dateTo) {

        // Filters SystemEvent rows on TIMESTAMP_DB with betweenIncludingLower and returns the list
        // as the query yields it, since no ordering is added.
        return TypedCriteria.forClass(SystemEvent.class)
            .add(SystemEvent.TIMESTAMP_DB.betweenIncludingLower(dateFrom, dateTo))
        .list();
    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    public static void cancelRequestById(final @Arg("id") Guid id) {
        // The guard skips computing the short token and formatting the message when debug logging
        // is off; the line logs both the raw id and its short token.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("About to cancel request %s -> %s", id,
                    MdcUtils.generateShortToken(id.toString())));
        }
        // Cancellation is handed to ActivityManager.killRequest with a null second argument; this
        // method returns no result of its own.
        RestoServiceLocator
                .get(ActivityManager.class)
                .killRequest(id, null);
    }

    @NotTransacted
    public static void runServerFullGc() {
        // The label tells the logged runs apart: "manual" while RuntimeManager reports the server
        // started, "restarting" otherwise, and "startup" comes only from runServerFullGcOnStartup.
        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        final boolean started = runtimeManager.isStarted();
        if (started) {
            runServerFullGcImpl("manual");
        } else {
            runServerFullGcImpl("restarting");
        }
    }

    @NotTransacted
    public static void runServerFullGcOnStartup() {
        runServerFullGcImpl("startup");
    }

    private static void runServerFullGcImpl(@NotNull String stateMessage) {
        // Read once, so the before and after snapshots use the same OS-stats setting and stay
        // comparable.
        final boolean showOsStats = RestoServiceLocator.get(RestoProperties.class).isThreadDumpShowOsStats();
        LOG.debug("Starting full garbage collection (System.gc())...");
        ManualThreadDumper.logMemoryStats(showOsStats, "before gc, " + stateMessage);
        // System.gc() only asks the JVM to collect; the snapshots taken on each side show what was
        // freed, and the same label goes to the JSON stats dump.
        System.gc();
        ManualThreadDumper.logMemoryStats(showOsStats, "after gc, " + stateMessage);
        MemoryStatsUtils.dumpMemoryStatsToDataJson(showOsStats, stateMessage);
        LOG.debug("System.gc() done");
    }

    /**
     * Запускает sql server
     *
     * @return true - если команда запуска выполнилась без исключения
     */
    public static boolean startSQLServer() {
        // Builds a Windows "net start" command for the service named MSSQL$ plus the configured
        // instance; instance MAIN gives "net start MSSQL$MAIN".
        String cmdStart = "net start MSSQL$"
                + RestoServiceLocator.get(RestoProperties.class).getSqlserverInstance();
        LOG.info("Starting SQL Server");
        try {
            Process process = Runtime.getRuntime().exec(cmdStart);
            // waitFor blocks until the command ends; the exit code is only logged, so a non-zero
            // code still returns true and only an exception gives false.
            process.waitFor();
            int retCode = process.exitValue();
            if (LOG.isInfoEnabled()) {
                LOG.info("SQL Server started successfully, return code: " + retCode);
            }
            return true;
        } catch (Exception e) {
            LOG.warn.format(e, "Can't start SQL Server");
            return false;
        }
    }


    /**
     * Останавливает sql server
     *
     * @return true - если команда остановки выполнилась без исключения
     */
    public static boolean stopSQLServer() {
        String cmdStop = "net stop MSSQL$"
                + RestoServiceLocator.get(RestoProperties.class).getSqlserverInstance();
        LOG.info("Stopping SQL Server");
        try {
            // Same flow as startSQLServer with "net stop": blocking wait, exit code only logged,
            // false only when starting or waiting throws.
            Process process = Runtime.getRuntime().exec(cmdStop);
            process.waitFor();
            int retCode = process.exitValue();
            if (LOG.isInfoEnabled()) {
                LOG.info("SQL Server stopped successfully, return code: " + retCode);
            }
            return true;
        } catch (Exception e) {
            LOG.warn.format(e, "Can't stop SQL Server");
            return false;
        }
    }

    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @NotLicensed
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static Collection<CheckResult> getWatchdogCheckResults() {
        // Only the results SystemWatchDog reports as not succeeded are returned.
        return RestoServiceLocator.get(SystemWatchDog.class).getNotSucceedResults();
    }

}
