package resto.utils.profiling;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

/**
 * Замер времени выполнения именованного участка кода с записью в лог (debug).
 */
public class Profiler {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String name;

    public Profiler(@NotNull String name) {
        this.name = name;
    }

    /**
     * @return отметка начала для {@link #end(long)}
     */
    public long begin() {
        // nanoTime is only meaningful as a difference between two readings, not as wall-clock
        // time.
        return System.nanoTime();
    }

    /**
     * Записать в лог время с отметки start.
     *
     * @return прошедшее время в миллисекундах
     */
    public long end(long start) {
        // toMillis truncates, so 1.9 ms reports 1. The elapsed time is computed and returned even
        // when debug logging is off.
        final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        if (LOG.isDebugEnabled()) {
            LOG.debug.format("'%s' done in %d ms", name, elapsedMillis);
        }
        return elapsedMillis;
    }
}
