/*
 * Collects timing for one service call on a per-thread basis: time spent reading arguments,
 * running the method and writing the response, each summed in nanoseconds, plus the moment a
 * database session was opened. The static log methods add to the instance bound to the calling
 * thread. init replaces that instance with a fresh zeroed one, and clear unbinds it.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;

import resto.utils.DateUtils;

/**
 * Статистика времени текущего вызова (по потоку): чтение запроса, выполнение, запись ответа.
 */
public class ServiceMethodCallStatistic {

    /**
     * withInitial means current never returns null: a thread without a statistic gets a new zeroed
     * instance on first access, even if init was never called.
     */
    private static final ThreadLocal<ServiceMethodCallStatistic> CURRENT = ThreadLocal.withInitial(ServiceMethodCallStatistic::new);

    private volatile long deserializationNanos;
    private volatile long callNanos;
    private volatile long writeNanos;
    /** Момент открытия сессии БД вызовом (System.nanoTime()), 0 — сессии нет. */
    private volatile long hibernateSessionStartNanos;

    /**
     * Статистика вызова текущего потока.
     */
    @NotNull
    static ServiceMethodCallStatistic current() {
        return CURRENT.get();
    }

    /**
     * Начинает новую статистику для текущего потока.
     */
    @NotNull
    static ServiceMethodCallStatistic init() {
        final ServiceMethodCallStatistic statistic = new ServiceMethodCallStatistic();
        CURRENT.set(statistic);
        return statistic;
    }

    static void clear() {
        CURRENT.remove();
    }

    public static void logDeserializationTime(long nanos) {
        // Adds rather than sets, so several reads within the same call are summed.
        current().deserializationNanos += nanos;
    }

    public static void logWriteTime(long nanos) {
        current().writeNanos += nanos;
    }

    static void logCallTime(long nanos) {
        current().callNanos += nanos;
    }

    void setHibernateSessionStartNanos(long hibernateSessionStartNanos) {
        this.hibernateSessionStartNanos = hibernateSessionStartNanos;
    }

    public long getHibernateSessionStartNanos() {
        return hibernateSessionStartNanos;
    }

    @Override
    public String toString() {
        // Reports the three durations converted to milliseconds with two decimals; the database
        // session start is not included.
        return String.format("deserialization = %.2fms, call = %.2fms, write = %.2fms",
                DateUtils.convertNanosToMillis(deserializationNanos),
                DateUtils.convertNanosToMillis(callNanos),
                DateUtils.convertNanosToMillis(writeNanos));
    }
}
