package resto.utils.caching;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

/**
 * Реестр кэшей объектов, которые работают, пока кэширование не остановлено
 * (см. {@link ObjectsCacheStopperComponent}).
 */
public class ObjectsCacheRegistry {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Очистка зарегистрированных кэшей. */
    private final List<Runnable> invalidators = new CopyOnWriteArrayList<>();

    /**
     * Starts as true. Only stopCaching changes it, and only to false.
     */
    private volatile boolean caching = true;

    /**
     * Зарегистрировать кэш: invalidator очищает его при остановке кэширования.
     */
    public void register(@NotNull Runnable invalidator) {
        // Copy-on-write list, so registering during stopCaching does not disturb its iteration.
        invalidators.add(invalidator);
    }

    public boolean isCaching() {
        return caching;
    }

    /**
     * Остановить кэширование и очистить все зарегистрированные кэши.
     */
    public void stopCaching() {
        // The flag is cleared before invalidating, so put methods that check isCaching afterwards
        // skip refilling the caches.
        caching = false;
        invalidators.forEach(Runnable::run);
        LOG.info.format("Objects caching stopped, %d caches cleared", invalidators.size());
    }
}
