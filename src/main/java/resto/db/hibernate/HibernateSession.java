package resto.db.hibernate;

import java.sql.Connection;

import org.hibernate.FlushMode;
import org.hibernate.classic.Session;
import org.hibernate.Transaction;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.revisions.RevisionDao;
import resto.utils.log4j.RestoLogger;

/**
 * Сессия Hibernate текущего потока вместе с её транзакцией. Сессия открывается при первом
 * обращении или в {@link #exec}; вложенные вызовы выполняются в уже открытой сессии.
 */
public final class HibernateSession {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * One session per thread. Every path that opens one must remove it again, or the thread keeps
     * a closed session.
     */
    private static final ThreadLocal<HibernateSession> CURRENT = new ThreadLocal<>();

    /** Сколько раз выполнять действие при повторяющихся взаимоблокировках. */
    private static final int MAX_DEADLOCK_ATTEMPTS = 3;

    /** Действие в сессии, возвращающее результат. */
    @FunctionalInterface
    public interface Action<T> {
        T call() throws Exception;
    }

    /** Действие в сессии без результата. */
    @FunctionalInterface
    public interface VoidAction {
        void run() throws Exception;
    }

    private final Session session;
    private final Transaction transaction;
    private boolean rollbackOnly;

    private HibernateSession(boolean readonly) {
        session = RestoServiceLocator.get(HibernateConfiguration.class).getSessionFactory().openSession();
        if (readonly) {
            // Loaded entities are read-only and nothing is flushed automatically.
            session.setDefaultReadOnly(true);
            session.setFlushMode(FlushMode.MANUAL);
        }
        transaction = session.beginTransaction();
        // A read-only session always ends in rollback, even when the action succeeds.
        rollbackOnly = readonly;
    }

    private static HibernateSession open(boolean readonly) {
        final HibernateSession current = new HibernateSession(readonly);
        CURRENT.set(current);
        return current;
    }

    /** Сессия текущего потока; открывается, если ещё не открыта. */
    public static Session get() {
        final HibernateSession current = CURRENT.get();
        // A session opened here stays open until close(), so the caller owns closing it.
        return (current != null ? current : open(false)).session;
    }

    public static boolean isOpened() {
        return CURRENT.get() != null;
    }

    /** JDBC-соединение текущей сессии. */
    @SuppressWarnings("deprecation")
    public static Connection getJDBCConnection() {
        return get().connection();
    }

    public static void flush() {
        get().flush();
    }

    /** Помечает транзакцию текущей сессии к откату при её завершении. */
    public static void rollback() {
        final HibernateSession current = CURRENT.get();
        if (current == null) {
            // Only marks the session; the rollback itself happens in close() or at the end of
            // exec.
            throw RestoException.format("Hibernate session is not opened");
        }
        current.rollbackOnly = true;
    }

    /** Завершает транзакцию (фиксирует или откатывает) и закрывает сессию текущего потока. */
    public static void close() {
        final HibernateSession current = CURRENT.get();
        if (current != null) {
            // Removed before finish, so a failing commit still leaves the thread without a
            // session.
            CURRENT.remove();
            current.finish(!current.rollbackOnly);
        }
    }

    private void finish(boolean commit) {
        try {
            // Skipped when the transaction is no longer active. The session is closed in any case.
            if (transaction.isActive()) {
                if (commit) {
                    transaction.commit();
                } else {
                    transaction.rollback();
                }
            }
        } finally {
            session.close();
        }
    }

    public static <T> T exec(Action<T> action) {
        return call(action, false);
    }

    public static void exec(VoidAction action) {
        call(toAction(action), false);
    }

    /**
     * Выполняет действие в новой сессии текущего потока (или в уже открытой). retryOnDeadlock -
     * повторить действие в новой сессии, если транзакция выбрана жертвой взаимоблокировки;
     * lazyResult - результат читается из БД после возврата, поэтому сессия остаётся открытой
     * до {@link #close()}.
     */
    public static <T> T exec(Action<T> action, boolean retryOnDeadlock, boolean readonly, boolean lazyResult) {
        // A nested call runs in the existing session without retry; readonly and lazyResult apply
        // only when a session is opened here.
        if (isOpened()) {
            return call(action, readonly);
        }
        // Attempts run from 1 to 3, and a deadlock on the third attempt is thrown. Each retry gets
        // a new session, because the failed one was already closed with rollback.
        for (int attempt = 1; ; attempt++) {
            try {
                if (!lazyResult) {
                    return call(action, readonly);
                }
                // On success this session is not closed, so the caller must call close() after
                // reading the result.
                final HibernateSession current = open(readonly);
                try {
                    return action.call();
                } catch (Exception e) {
                    // On failure the session is removed and rolled back here, since no caller will
                    // close it.
                    CURRENT.remove();
                    current.finish(false);
                    throw RestoException.rethrow(e);
                }
            } catch (RuntimeException e) {
                if (!retryOnDeadlock || attempt >= MAX_DEADLOCK_ATTEMPTS
                        || HibernateUtil.decodeDatabaseError(e) != DatabaseErrorCode.DB_DEADLOCK_OCCURRED) {
                    throw e;
                }
                // Logs the number of the next attempt, e.g. "attempt 2 of 3".
                LOG.warn.format(e, "Deadlock, retrying (attempt %d of %d)", attempt + 1, MAX_DEADLOCK_ATTEMPTS);
            }
        }
    }

    /** Выполняет действие в сессии только для чтения; изменения откатываются. */
    public static <T> T execReadonly(Action<T> action) {
        return call(action, true);
    }

    public static void execReadonly(VoidAction action) {
        call(toAction(action), true);
    }

    /** Выполняет действие в сессии и увеличивает глобальную ревизию БД. */
    public static void execAndUpdateRevision(VoidAction action) {
        exec(() -> {
            action.run();
            final RevisionDao revisionDao = RestoServiceLocator.get(RevisionDao.class);
            // Incremented in the same transaction as the action, so both commit or roll back
            // together. For example, revision 41 becomes 42.
            revisionDao.updateGlobalRevision(revisionDao.getGlobalRevision() + 1);
        });
    }

    private static Action<Void> toAction(VoidAction action) {
        return () -> {
            action.run();
            return null;
        };
    }

    private static <T> T call(Action<T> action, boolean readonly) {
        // A nested failure only propagates. It does not mark the outer session for rollback.
        if (isOpened()) {
            try {
                return action.call();
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        }
        final HibernateSession current = open(readonly);
        boolean success = false;
        try {
            final T result = action.call();
            success = true;
            return result;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        } finally {
            // Removed before finish, so the thread is free even if finish fails.
            CURRENT.remove();
            try {
                // Commits only if the action returned and no rollback was requested; otherwise the
                // transaction is rolled back.
                current.finish(success && !current.rollbackOnly);
            } catch (RuntimeException e) {
                // A commit failure is thrown. A rollback failure after a failed action is only
                // logged, so the action's own exception propagates.
                if (success) {
                    throw e;
                }
                LOG.warn.format(e, "Cannot rollback hibernate session");
            }
        }
    }
}
