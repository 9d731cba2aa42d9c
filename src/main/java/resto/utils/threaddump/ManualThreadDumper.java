/*
 * Formats the JVM memory statistics from MemoryStatsUtils into one info log entry, with one
 * indented "key: value" line per top-level section, labelled with the caller's state message.
 */
package resto.utils.threaddump;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

/**
 * Запись в лог состояния JVM по запросу.
 */
public final class ManualThreadDumper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private ManualThreadDumper() {
    }

    /**
     * Записать в лог статистику памяти (объёмы в МБ).
     */
    public static void logMemoryStats(boolean showOsStats, @NotNull String stateMessage) {
        final StringBuilder sb = new StringBuilder();
        // Each top-level value is a nested map (heap, nonHeap, pools, gc, and os if requested), so
        // it prints through the map's toString, in the order the LinkedHashMap was filled.
        for (Map.Entry<String, Object> entry : MemoryStatsUtils.getMemoryStats(showOsStats).entrySet()) {
            sb.append("\n  ").append(entry.getKey()).append(": ").append(entry.getValue());
        }
        LOG.info.format("Memory stats (%s), MB:%s", stateMessage, sb);
    }
}
