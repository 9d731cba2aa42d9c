/*
 * Keeps display names of registered lock objects and builds readable reports of threads the JVM
 * finds deadlocked. register stores a name per lock in a weakly keyed map; findDeadlocks asks the
 * platform ThreadMXBean for deadlocked threads, and describe looks up a name for the lock each of
 * them waits on.
 */
package resto.utils.deadlock;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Реестр имён долгоживущих блокировок, чтобы при взаимной блокировке потоков
 * в отчёте были видны имена блокировок.
 */
public enum DeadlockManager {
    INSTANCE;

    /** Имена блокировок (слабые ссылки на сами блокировки). */
    private final Map<Object, String> names = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Зарегистрировать блокировку под именем.
     *
     * @return сама блокировка
     */
    @NotNull
    public <T> T register(@NotNull String name, @NotNull T lock) {
        names.put(lock, name);
        return lock;
    }

    /**
     * @return описания потоков, находящихся во взаимной блокировке (пусто, если её нет)
     */
    @NotNull
    public List<String> findDeadlocks() {
        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // The JVM returns null rather than an empty array when no deadlock exists, hence the null
        // check.
        final long[] ids = threadMXBean.findDeadlockedThreads();
        final List<String> result = new ArrayList<>();
        if (ids != null) {
            for (ThreadInfo info : threadMXBean.getThreadInfo(ids, true, true)) {
                if (info != null) {
                    result.add(String.format("Thread '%s' waits for %s owned by '%s'",
                            info.getThreadName(), describe(info.getLockInfo()), info.getLockOwnerName()));
                }
            }
        }
        return result;
    }

    @NotNull
    private String describe(@Nullable LockInfo lockInfo) {
        if (lockInfo == null) {
            return "unknown lock";
        }
        // Iterating a synchronizedMap's entry set requires holding the map's lock by hand.
        // LockInfo exposes only a class name and an identity hash code, so the lookup compares
        // identity hashes and takes the first match.
        synchronized (names) {
            for (Map.Entry<Object, String> entry : names.entrySet()) {
                if (System.identityHashCode(entry.getKey()) == lockInfo.getIdentityHashCode()) {
                    return entry.getValue() + " (" + lockInfo + ")";
                }
            }
        }
        return lockInfo.toString();
    }
}
