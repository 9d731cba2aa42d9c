/*
 * Thread factory that names each thread from one fixed name and sets its daemon flag. Threads
 * either share the name or get a counter suffix, and the three static factory methods pick which
 * combinations are offered.
 */
package resto;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Фабрика потоков с понятными именами.
 * "single" — все потоки получают одно имя, "multi" — имя с порядковым номером.
 */
public class NamedThreadFactory implements ThreadFactory {

    @NotNull
    private final String name;
    private final boolean numbered;
    private final boolean daemon;
    /**
     * Shared by all threads of one factory, and only numbered factories advance it. AtomicInteger
     * keeps the numbers distinct when threads are created concurrently.
     */
    private final AtomicInteger counter = new AtomicInteger();

    private NamedThreadFactory(@NotNull String name, boolean numbered, boolean daemon) {
        this.name = name;
        this.numbered = numbered;
        this.daemon = daemon;
    }

    public static NamedThreadFactory singleDaemon(@NotNull String name) {
        return new NamedThreadFactory(name, false, true);
    }

    public static NamedThreadFactory multiDaemon(@NotNull String name) {
        return new NamedThreadFactory(name, true, true);
    }

    public static NamedThreadFactory singleMain(@NotNull String name) {
        return new NamedThreadFactory(name, false, false);
    }

    @Override
    public Thread newThread(@NotNull Runnable r) {
        // incrementAndGet starts from 1, so multiDaemon("worker") names threads worker-1, worker-2
        // and so on. Unnumbered factories give every thread the same name.
        Thread thread = new Thread(r, numbered ? name + "-" + counter.incrementAndGet() : name);
        // Threads from singleDaemon or multiDaemon don't keep the JVM running; threads from
        // singleMain do.
        thread.setDaemon(daemon);
        return thread;
    }
}
