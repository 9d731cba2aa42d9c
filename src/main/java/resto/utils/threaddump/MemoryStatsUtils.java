/*
 * Reads JVM memory figures from the java.lang.management beans into nested insertion-ordered maps.
 * A caller can print these maps, or dumpMemoryStatsToDataJson can serialize them with Gson as one
 * JSON line in the "data" log. getMemoryStats builds the tree: heap and non-heap usage, each
 * memory pool, per-collector count and time, and OS figures when requested. toMap turns each
 * MemoryUsage into whole megabytes.
 */
package resto.utils.threaddump;

import com.google.gson.Gson;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

/**
 * Сбор статистики памяти JVM (и ОС).
 */
public final class MemoryStatsUtils {

    private static final RestoLogger DATA_LOG = RestoLogger.getLogger("data");

    /**
     * Bytes per megabyte; the divisions by it truncate, so 1,572,864 bytes (1.5 MB) is reported as
     * 1.
     */
    private static final long MB = 1024L * 1024L;

    private MemoryStatsUtils() {
    }

    /**
     * Статистика памяти: куча, не-куча, пулы памяти, сборщики мусора; с showOsStats - ещё память ОС.
     * Объёмы - в мегабайтах.
     */
    @NotNull
    public static Map<String, Object> getMemoryStats(boolean showOsStats) {
        // LinkedHashMap keeps insertion order, so the sections appear in the same order in both
        // the log text and the JSON.
        final Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("heap", toMap(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()));
        stats.put("nonHeap", toMap(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage()));
        final Map<String, Object> pools = new LinkedHashMap<>();
        // Pool names come from the running JVM and its garbage collector, so the keys under
        // "pools" differ between JVM configurations.
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            pools.put(pool.getName(), toMap(pool.getUsage()));
        }
        stats.put("pools", pools);
        final Map<String, Object> collectors = new LinkedHashMap<>();
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            final Map<String, Object> gcStats = new LinkedHashMap<>();
            // Both figures are cumulative since JVM start, not per call; the platform reports -1
            // when a collector does not define them.
            gcStats.put("count", gc.getCollectionCount());
            gcStats.put("timeMs", gc.getCollectionTime());
            collectors.put(gc.getName(), gcStats);
        }
        stats.put("gc", collectors);
        if (showOsStats) {
            final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            final Map<String, Object> osStats = new LinkedHashMap<>();
            osStats.put("availableProcessors", os.getAvailableProcessors());
            osStats.put("systemLoadAverage", os.getSystemLoadAverage());
            // Only the com.sun extension of the bean exposes physical memory, swap and process CPU
            // load. Otherwise the "os" section holds just the processor count and the load
            // average, which is negative when unavailable.
            if (os instanceof com.sun.management.OperatingSystemMXBean) {
                final com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
                osStats.put("totalPhysicalMemory", sunOs.getTotalMemorySize() / MB);
                osStats.put("freePhysicalMemory", sunOs.getFreeMemorySize() / MB);
                osStats.put("totalSwapSpace", sunOs.getTotalSwapSpaceSize() / MB);
                osStats.put("freeSwapSpace", sunOs.getFreeSwapSpaceSize() / MB);
                osStats.put("committedVirtualMemory", sunOs.getCommittedVirtualMemorySize() / MB);
                osStats.put("processCpuLoad", sunOs.getProcessCpuLoad());
            }
            stats.put("os", osStats);
        }
        return stats;
    }

    /**
     * Записать статистику памяти одной строкой JSON в лог "data".
     */
    public static void dumpMemoryStatsToDataJson(boolean showOsStats, @NotNull String stateMessage) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", "memoryStats");
        json.put("state", stateMessage);
        json.put("stats", getMemoryStats(showOsStats));
        // Produces a single object such as
        // {"type":"memoryStats","state":...,"stats":{"heap":{...},...}}, with keys in insertion
        // order.
        DATA_LOG.info(new Gson().toJson(json));
    }

    @NotNull
    private static Map<String, Object> toMap(@NotNull MemoryUsage usage) {
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("used", usage.getUsed() / MB);
        result.put("committed", usage.getCommitted() / MB);
        // getMax is -1 when the limit is undefined; integer division would turn that into 0 and
        // make it look like a real zero limit, so -1 is kept as is.
        result.put("max", usage.getMax() < 0 ? -1 : usage.getMax() / MB);
        return result;
    }
}
