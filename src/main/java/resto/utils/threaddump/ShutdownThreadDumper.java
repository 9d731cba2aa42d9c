package resto.utils.threaddump;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import resto.utils.deadlock.DeadlockManager;
import resto.utils.log4j.RestoLogger;

/**
 * Запись в лог дампа потоков и статистики памяти при остановке сервера.
 */
public final class ShutdownThreadDumper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private ShutdownThreadDumper() {
    }

    /**
     * @param showLocks   выводить удерживаемые мониторы и блокировки
     * @param showOsStats выводить статистику памяти ОС
     */
    public static void logThreadDump(boolean showLocks, boolean showOsStats) {
        final StringBuilder sb = new StringBuilder();
        // One flag requests both locked monitors and ownable synchronizers. dumpAllThreads throws
        // if the JVM cannot report them.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(showLocks, showLocks)) {
            // ThreadInfo.toString выводит не более 8 кадров стека
            sb.append(info);
        }
        // Deadlocks are appended after all threads, one line each.
        for (String deadlock : DeadlockManager.INSTANCE.findDeadlocks()) {
            sb.append("DEADLOCK: ").append(deadlock).append('\n');
        }
        LOG.info.format("Thread dump on shutdown:%n%s", sb);
        // Memory stats go to a separate log record after the dump, labelled "shutdown".
        ManualThreadDumper.logMemoryStats(showOsStats, "shutdown");
    }
}
