package resto.core;

import java.beans.Introspector;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nullable;

/**
 * Сброс кэшей JVM, удерживающих классы приложения, чтобы после остановки приложение могло быть выгружено из Tomcat.
 */
public final class MemoryLeakUtils {

    private MemoryLeakUtils() {
    }

    public static void invalidateCaches() {
        Introspector.flushCaches();
        ResourceBundle.clearCache(MemoryLeakUtils.class.getClassLoader());
    }

    /** Сбросить кэши, в том числе для загрузчиков классов потоков группы. */
    public static void invalidateCachesByThreadGroup(@Nullable ThreadGroup threadGroup) {
        if (threadGroup != null) {
            // activeCount is only an estimate and threads can start before enumerate runs. Threads
            // that don't fit are silently dropped, so the array has twice the count plus one slot.
            Thread[] threads = new Thread[threadGroup.activeCount() * 2 + 1];
            int count = threadGroup.enumerate(threads, true);
            for (int i = 0; i < count; i++) {
                ClassLoader classLoader = threads[i].getContextClassLoader();
                if (classLoader != null) {
                    ResourceBundle.clearCache(classLoader);
                }
            }
        }
        // This also runs when the group is null.
        invalidateCaches();
    }
}
