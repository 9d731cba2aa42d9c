/*
 * Limits concurrent calls with a fair java.util.concurrent.Semaphore and records the requests that
 * hold a permit in an identity-based synchronized set. acquireWithContext blocks for a permit and
 * then records the request. releaseWithContext returns a permit only if it removes the request
 * from the set, so a request that never acquired, or already released, adds no extra permit.
 */
package resto.rpc;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;

import resto.monitoring.activity.RequestInfo;

/**
 * Семафор, ограничивающий число одновременных вызовов путей, к которым он привязан.
 */
public class MethodCallSemaphore {

    @NotNull
    private final String name;
    private final int permits;
    private final Semaphore semaphore;
    /** Запросы, которые сейчас держат разрешение. */
    private final Set<RequestInfo> holders = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    public MethodCallSemaphore(@NotNull String name) {
        // With the default of one permit, calls on the bound paths run one at a time.
        this(name, 1);
    }

    public MethodCallSemaphore(@NotNull String name, int permits) {
        this.name = name;
        this.permits = permits;
        // Fair mode grants permits in arrival order, so later calls do not overtake waiting ones.
        this.semaphore = new Semaphore(permits, true);
    }

    @NotNull
    public String getName() {
        return name;
    }

    public int getPermitsLimit() {
        return permits;
    }

    public int availablePermits() {
        return semaphore.availablePermits();
    }

    /**
     * Protected so a subclass can change how permits are taken and returned; the request argument
     * is unused here.
     */
    protected void acquire(@NotNull RequestInfo requestInfo) throws InterruptedException {
        semaphore.acquire();
    }

    protected void release(@NotNull RequestInfo requestInfo) {
        semaphore.release();
    }

    /**
     * Захватывает разрешение для запроса (с ожиданием) и запоминает запрос.
     */
    public void acquireWithContext(@NotNull RequestInfo requestInfo) throws InterruptedException {
        acquire(requestInfo);
        // The request is recorded only after acquire returns. If the wait is interrupted, the set
        // stays unchanged and no permit is held.
        holders.add(requestInfo);
    }

    /**
     * Освобождает разрешение, если запрос его держит; для запроса без разрешения ничего не делает.
     */
    public void releaseWithContext(@NotNull RequestInfo requestInfo) {
        // The set compares by identity, so release must receive the same RequestInfo object that
        // was passed to acquire.
        if (holders.remove(requestInfo)) {
            release(requestInfo);
        }
    }

    @Override
    public String toString() {
        // Example: "MethodCallSemaphore{name=x, permits=1, available=0}"; a subclass prints its
        // own simple name.
        return String.format("%s{name=%s, permits=%d, available=%d}", getClass().getSimpleName(), name, permits,
                availablePermits());
    }
}
