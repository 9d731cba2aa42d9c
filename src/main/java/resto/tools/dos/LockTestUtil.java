/*
 * Holds one of the RESTO locks for a set time so that tests can see how other work behaves while
 * that lock is busy. Each Target wraps one way of taking a lock as an Executor: an entity manager
 * transaction, the monitor of the runtime manager service, or the license service's write lock.
 * lockUsingSleep sleeps inside that executor. lockUsingCalculations spins inside it on a new
 * thread while the caller sleeps, and then sets a shared flag to end the spin.
 */
package resto.tools.dos;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.RestoRuntimeManager;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.licensing.LicenseService;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Методы для тестирования на блокировки
 */
public class LockTestUtil {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Усыпление в одной из блокировок RESTO
     *
     * @param intervalMillis время ожидания в милисекундах
     * @param target объект, относительно которого усыпляем
     */
    public static void lockUsingSleep(final int intervalMillis,
                                      final Executor target) {
        // The sleep runs inside the target's lock, so for the runtime and licensing targets the
        // calling thread holds that lock for intervalMillis and returns only afterwards.
        target.execute(() -> {
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException ex) {
                // On interruption the sleep ends early and the lock is released at once; the
                // exception is only logged at debug level.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("", ex);
                }
            }
        });
    }

    /**
     * Захват блокировки с вычислениями в отдельном потоке на время ожидания
     *
     * @param intervalMillis время ожидания в милисекундах
     * @param target объект, в блокировке которого выполняются вычисления
     */
    public static void lockUsingCalculations(final int intervalMillis,
                                             final Executor target) {
        // This flag is shared between the caller and the spinning task. It is set in finally, so
        // the spin also stops when the caller's sleep is interrupted.
        final AtomicBoolean stop = new AtomicBoolean();
        // The lock is taken on a new thread, so the caller's sleep times the interval. If the lock
        // is contended, the spin may start later than the sleep and so hold the lock for less than
        // intervalMillis.
        NamedThreadFactory.singleMain("LockWaitingThread").newThread(() -> {
            target.execute(() -> {
                long x = 0;
                long i = 0;
                // The loop stops on the flag, on an interrupt (Thread.interrupted also clears it),
                // or when i reaches Long.MAX_VALUE; the XOR keeps the body doing work.
                while (!stop.get() && !Thread.interrupted() && i < Long.MAX_VALUE) {
                    x ^= i++;
                }
            });
        }).start();
        try {
            Thread.sleep(intervalMillis);
        } catch (InterruptedException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("", ex);
            }
        } finally {
            stop.set(true);
        }
    }

    /**
     * Цели усыпления
     * они различаются по виду захвата
     */
    public enum Target {

        ENTITY_MANAGER(command -> RestoServiceLocator.get(EntityManager.class).runTransacted(command)),

        /**
         * Holds the monitor of the runtime manager service, so other code that synchronizes on
         * that same instance waits.
         */
        RUNTIME_MANAGER(command -> {
            RestoRuntimeManager service = RestoServiceLocator.get(RestoRuntimeManager.class);
            synchronized (service) {
                command.run();
            }
        }),

        /**
         * Reads the license service's static RW_LOCK by reflection and takes its write lock, which
         * shuts out all readers and writers; unlock in finally releases it even if the command
         * throws.
         */
        LICENSING_SERVICE_WRITE(command -> {
            ReadWriteLock rwLock = (ReadWriteLock) ReflectionUtil.
                    getStaticFieldByReflection(LicenseService.class, "RW_LOCK");
            final Lock writeLock = rwLock.writeLock();
            writeLock.lock();
            try {
                command.run();
            } finally {
                writeLock.unlock();
            }
        });

        @NotNull
        private final Executor executor;

        Target(@NotNull Executor executor) {
            this.executor = executor;
        }

        @NotNull
        public Executor getExecutor() {
            return executor;
        }
    }
}
