package resto.utils;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Срок ожидания, отсчитываемый от создания объекта (по {@link System#nanoTime()}).
 */
public class Timeout {
    private final long deadlineNanos;

    public Timeout(long timeoutMillis) {
        this(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public Timeout(long timeout, @NotNull TimeUnit unit) {
        // nanoTime is monotonic, so changes to the wall clock do not move the deadline.
        deadlineNanos = System.nanoTime() + unit.toNanos(timeout);
    }

    /** Истёк ли срок. */
    public boolean occured() {
        // toMillis truncates, so the timeout counts as occurred once less than 1 ms remains, e.g.
        // 0.9 ms.
        return getRemainingMillis() <= 0;
    }

    /** Оставшееся время в миллисекундах (не меньше 0). */
    public long getRemainingMillis() {
        // Uses a difference of nanoTime values, since nanoTime values are only comparable by
        // subtraction.
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()));
    }

    /** Ждёт на мониторе (вызывать под synchronized) до уведомления или до конца срока. */
    public void waitOn(@NotNull Object monitor) throws InterruptedException {
        // Long.MAX_VALUE leaves the deadline as the only limit.
        waitOn(monitor, Long.MAX_VALUE);
    }

    /** Ждёт на мониторе (вызывать под synchronized) не дольше maxWaitMillis и не дольше конца срока. */
    public void waitOn(@NotNull Object monitor, long maxWaitMillis) throws InterruptedException {
        long wait = Math.min(getRemainingMillis(), maxWaitMillis);
        // Guard needed: wait(0) would block until notified, with no time limit. Callers must loop
        // on their condition, since wait can return early.
        if (wait > 0) {
            monitor.wait(wait);
        }
    }
}
