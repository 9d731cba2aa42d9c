package resto.rpc;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.monitoring.activity.RequestInfo;

/**
 * Ограничение частоты вызовов: не больше {@code limit} запросов за {@code periodMillis};
 * выполняющийся запрос занимает место до окончания и еще {@code periodMillis} после него.
 */
public class RateLimiter {

    @NotNull
    private final String name;
    private final int limit;
    private final long periodMillis;
    /**
     * Identity map: each RequestInfo object is its own entry, whatever its equals says.
     */
    private final Map<RequestInfo, Long> running = new IdentityHashMap<>();
    private final Deque<Long> finishedAt = new ArrayDeque<>();

    public RateLimiter(@NotNull String name, int limit, long periodMillis) {
        this.name = name;
        this.limit = limit;
        this.periodMillis = periodMillis;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Регистрирует начало запроса.
     *
     * @throws TooManyRequestsException если лимит исчерпан
     */
    public synchronized void startWithContext(@NotNull RequestInfo requestInfo) throws TooManyRequestsException {
        final long now = System.currentTimeMillis();
        // Drop finish times older than one period. They are appended in finish order, so the stale
        // ones sit at the head.
        while (!finishedAt.isEmpty() && finishedAt.peekFirst() <= now - periodMillis) {
            finishedAt.pollFirst();
        }
        // Running requests and those finished within the last period both count. Example: with
        // limit 2 and period 1000, one running request plus one that finished 500 ms ago rejects a
        // new call.
        if (running.size() + finishedAt.size() >= limit) {
            throw new TooManyRequestsException(String.format("Rate limit '%s' exceeded: %d requests per %d ms",
                    name, limit, periodMillis));
        }
        running.put(requestInfo, now);
    }

    /**
     * Регистрирует окончание запроса, начатого через {@link #startWithContext}.
     */
    public synchronized void stopWithContext(@NotNull RequestInfo requestInfo) {
        // Stopping a request that was never started, or stopping it twice, adds no finish time.
        if (running.remove(requestInfo) != null) {
            finishedAt.addLast(System.currentTimeMillis());
        }
    }

    @Override
    public String toString() {
        return String.format("RateLimiter{name=%s, limit=%d per %d ms}", name, limit, periodMillis);
    }
}
