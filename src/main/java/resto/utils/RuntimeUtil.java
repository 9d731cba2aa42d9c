package resto.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

import org.apache.log4j.LogManager;
import org.jetbrains.annotations.NotNull;

/**
 * Сведения о JVM и её принудительная остановка.
 */
public final class RuntimeUtil {
    private RuntimeUtil() {
    }

    /** Немедленно завершает JVM, не дожидаясь обработчиков завершения; лог перед этим закрывается. */
    public static void forceSystemExit(int status) {
        // halt skips shutdown hooks, so log4j is shut down first to flush pending log output.
        LogManager.shutdown();
        Runtime.getRuntime().halt(status);
    }

    /**
     * Память основного (старого) пула кучи.
     *
     * @return пара: доступно байт (максимум минус занято) и максимум байт
     */
    @NotNull
    public static Pair<Long, Long> getAvailableMemoryInMainPool() {
        MemoryPoolMXBean mainPool = null;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // Picks the heap pool with the largest max among pools that support a usage threshold.
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()
                    && (mainPool == null || pool.getUsage().getMax() > mainPool.getUsage().getMax())) {
                mainPool = pool;
            }
        }
        // No qualifying pool: use whole-heap figures from Runtime instead.
        if (mainPool == null) {
            Runtime runtime = Runtime.getRuntime();
            long used = runtime.totalMemory() - runtime.freeMemory();
            return Pair.create(runtime.maxMemory() - used, runtime.maxMemory());
        }
        MemoryUsage usage = mainPool.getUsage();
        // getMax returns -1 when the maximum is undefined. Committed memory is used in that case.
        long max = usage.getMax() < 0 ? usage.getCommitted() : usage.getMax();
        return Pair.create(max - usage.getUsed(), max);
    }
}
