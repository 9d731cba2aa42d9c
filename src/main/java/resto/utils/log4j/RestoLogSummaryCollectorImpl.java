/*
 * Collects a server summary for logging as a key-value map and as multi-line text. Both are built
 * from service lookups on first request and then reused, and the text gets a fresh uptime line on
 * every call. The start instant is captured twice when the object is created: as a monotonic nano
 * reading for measuring elapsed time, and as a wall-clock Date for display. If building either
 * summary throws a RuntimeException, a warning goes to the log4j internal log and an empty result
 * is returned without caching it, so the next call tries again.
 */
package resto.utils.log4j;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.helpers.LogLog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoEnvironment;
import resto.Version;
import resto.chain.menu.DepartmentService;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.DbVendor;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.licensing.LicenseService;
import resto.net.NetSettingsRetriever;
import resto.replication.ServerInstance;
import resto.server.RuntimeContext;
import resto.utils.DateUtils;
import resto.utils.NetUtils;
import resto.utils.Pair;

public class RestoLogSummaryCollectorImpl implements RestoLogSummaryCollector {

    /**
     * Данные о начале работы (в оносительных единицах - наносекундах)
     */
    private final long startTimeNanos = System.nanoTime();

    /**
     * Данные о начале работы (в миллисекундах)
     */
    @NotNull
    private final Date startTimeMillis = new Date();

    /**
     * Базовое представление статистики (для неизменяемых данных).
     */
    @Nullable
    private Map<String, String> cachedStaticSummaryMap;

    /**
     * Базовое представление статистики (для неизменяемых данных).
     */
    @Nullable
    private String cachedStaticSummaryString;


    /**
     * Builds the map lazily, on the first successful call, and then returns the stored map on
     * later calls.
     */
    @NotNull
    public Map<String, String> getSummaryMap() {
        if (cachedStaticSummaryMap == null) {
            try {
                cachedStaticSummaryMap = collectStaticSummaryMap();
            } catch (RuntimeException e) {
                // Невозможно получить данные для карты
                LogLog.warn("Cannot build static summary map", e);
                // The empty map is returned but not stored, so the cache stays null and the next
                // call retries the whole collection.
                return Collections.emptyMap();
            }
        }
        return cachedStaticSummaryMap;
    }

    @NotNull
    @Override
    public String getSummaryString() {
        // Only the static part is cached; the uptime suffix below is recomputed on each call.
        if (cachedStaticSummaryString == null) {
            try {
                cachedStaticSummaryString = collectStaticSummaryString();
            } catch (RuntimeException e) {
                // Невозможно получить данные для строки
                LogLog.warn("Cannot build static summary string", e);
                return "";
            }
        }

        // Elapsed time comes from a difference of System.nanoTime readings, so changes to the wall
        // clock do not affect the uptime.
        long nanosSinceStart = System.nanoTime() - startTimeNanos;
        long millisSinceStart = nanosSinceStart / DateUtils.NANOS_PER_MILLI;
        // Each unit is taken from what the larger unit leaves over, and the sub-second remainder
        // is dropped; for example, an elapsed time of one MILLIS_PER_DAY plus one MILLIS_PER_HOUR,
        // one MILLIS_PER_MINUTE and one MILLIS_PER_SECOND prints as 1 days 01 hours 01 minutes 01
        // seconds.
        long days = millisSinceStart / DateUtils.MILLIS_PER_DAY;
        millisSinceStart = millisSinceStart % DateUtils.MILLIS_PER_DAY;
        long hours = millisSinceStart / DateUtils.MILLIS_PER_HOUR;
        millisSinceStart = millisSinceStart % DateUtils.MILLIS_PER_HOUR;
        long minutes = millisSinceStart / DateUtils.MILLIS_PER_MINUTE;
        millisSinceStart = millisSinceStart % DateUtils.MILLIS_PER_MINUTE;
        long seconds = millisSinceStart / DateUtils.MILLIS_PER_SECOND;
        // The uptime line is appended after the cached lines and ends with the platform line
        // separator, as each of them does.
        return cachedStaticSummaryString +
                String.format("Uptime: %d days %02d hours %02d minutes %02d seconds starting from %s%n",
                        days, hours, minutes, seconds, DateUtils.DATETIME_ISO_FORMAT_TZ.format(startTimeMillis));
    }

    /**
     * Сформировать краткое неизменяемое представление статистики в виде набора значений.
     * @return краткое неизменяемое представление статистики
     */
    @NotNull
    private Map<String, String> collectStaticSummaryMap() {
        // LinkedHashMap keeps the keys in the order they are put below.
        Map<String, String> summary = new LinkedHashMap<>();
        SQLServerConnectionProperties connectionProperties = RestoServiceLocator.get(SQLServerConnectionProperties.class);
        // The vendor parses both the host and the database name from the same user connection URL.
        summary.put("db.host", connectionProperties.getDbVendor().getHost(connectionProperties.getUserConnectionUrl()));
        summary.put("db.name", connectionProperties.getDbVendor().getDbName(connectionProperties.getUserConnectionUrl()));
        // Only this lookup is guarded: if it fails, the db.crmId key is simply absent, while a
        // failure in any other lookup aborts the whole map and is handled in getSummaryMap.
        try {
            summary.put("db.crmId", DepartmentService.getDbCrmId());
        } catch (RuntimeException e) {
            LogLog.warn("Cannot get crm id from database", e);
        }
        summary.put("license.crmId", LicenseService.getLicenseCrmId());
        summary.put("resto.hostname", NetUtils.getLocalHostname());
        // Reports the smallest port, taken as the second element of each net-settings pair, or "0"
        // when there are none.
        summary.put("resto.port", RestoServiceLocator.get(NetSettingsRetriever.class).getNetSettings().stream()
                .map(Pair::getSecondStrict)
                .min(Comparator.naturalOrder())
                .orElse(0)
                .toString());
        // Uses the same start instant and format as the uptime line, so both summaries show an
        // identical start time.
        summary.put("resto.serverStartedAt", DateUtils.DATETIME_ISO_FORMAT_TZ.format(startTimeMillis));
        TimeZone timeZone = RestoServiceLocator.get(RestoEnvironment.class).getServerTimeZone();
        summary.put("resto.timezone.id", timeZone.getID());
        summary.put("resto.version", Version.getCurrentVersion().getShortDescription());

        return summary;
    }

    /**
     * Сформировать краткое неизменяемое представление статистики в виде строки.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    private String collectStaticSummaryString() {
        // Each line ends with %n, so the uptime line appended later starts on its own line.
        String res = String.format("Server summary info:%n");
        res += String.format("Company name: %s%n", LicenseService.getLicenseCompanyName());
        res += String.format("CRM ID: %s%n", LicenseService.getLicenseCrmId());
        res += String.format("Installation id: %s%n", ServerInstance.getCurrentUnsafe().getCurrentNode().getInstallationId());
        res += String.format("Instance id: %s%n", RestoServiceLocator.get(SystemEnvironment.class).getInstanceId());
        res += String.format("Local hostname: %s%n", NetUtils.getLocalHostname());
        res += String.format("Server home:\t%s%n", RestoServiceLocator.get(SystemEnvironment.class).getRestoServerHome());
        res += String.format("Exploded path:\t%s%n", RuntimeContext.getRuntimeContext().getExplodedPath());
        // Prints the whole net-settings collection through its toString, unlike the map, which
        // keeps only the lowest port.
        res += String.format("HTTP(S) port(s): %s%n", RestoServiceLocator.get(NetSettingsRetriever.class).getNetSettings());
        // The URL is masked before printing, while the map extracts only the host and the database
        // name.
        res += String.format("Database connection string: %s%n",
                DbVendor.getMaskedUrl(RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserConnectionUrl()));
        res += String.format("Filtered log configuration: %s%n",
                LoggerSetupHelper.FILTERED_LOG_CONFIG.getFilteredOutMethodNames());
        return res;
    }

    /**
     * The nanosecond value only has meaning as a difference from other System.nanoTime readings in
     * the same JVM.
     */
    @Override
    public long getStartTimeNanos() {
        return startTimeNanos;
    }

    @NotNull
    @Override
    public Date getStartTimeMillis() {
        return startTimeMillis;
    }
}
