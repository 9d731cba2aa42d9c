/*
 * Throws when a thread's interrupt flag is set, unless setInterruptable marked that thread as not
 * interruptable. A thread never marked counts as interruptable.
 */
package resto.core;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * Прерывание по флагу прерывания потока; по умолчанию прерывание разрешено.
 */
public class DefaultThreadInterrupter implements ThreadInterrupter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Weak keys let entries for threads that are no longer referenced drop out. The synchronized
     * wrapper lets other threads set and read the flags concurrently.
     */
    private final Map<Thread, Boolean> interruptable = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public void assertInterrupted(@NotNull Thread thread) {
        // isInterrupted does not clear the flag, so each later check of the same thread throws
        // again until the flag is reset.
        if (thread.isInterrupted() && interruptable.getOrDefault(thread, true)) {
            throw RestoException.format("Thread '%s' is interrupted", thread.getName());
        }
    }

    @Override
    public void setInterruptable(@NotNull Thread thread, @Nullable String requestToken, boolean interruptable) {
        LOG.debug.format("Thread '%s' of request %s interruptable: %s", thread.getName(), requestToken, interruptable);
        // A later call for the same thread replaces the earlier setting.
        this.interruptable.put(thread, interruptable);
    }
}
