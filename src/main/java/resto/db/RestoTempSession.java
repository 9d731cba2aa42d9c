/*
 * Thread-bound scopes that form a stack: newInstance makes a scope current in a ThreadLocal and
 * remembers the scope that was current before. addSubQuery writes an id set to the temporary table
 * under a fresh requestId and records it. close deletes every recorded set and makes the previous
 * scope current again. Scopes must therefore be closed in reverse order of opening, which
 * try-with-resources gives.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.HibernateSession;

/**
 * Область запроса, в которой длинные списки идентификаторов передаются через {@link RestoTemp}
 * подзапросами; при закрытии записанные наборы удаляются.
 */
public final class RestoTempSession implements AutoCloseable {

    private static final ThreadLocal<RestoTempSession> CURRENT = new ThreadLocal<>();

    private final List<Guid> requestIds = new ArrayList<>();
    @Nullable
    private final RestoTempSession previous;

    private RestoTempSession(@Nullable RestoTempSession previous) {
        this.previous = previous;
    }

    /** Открывает область в текущем потоке. */
    @NotNull
    public static RestoTempSession newInstance() {
        RestoTempSession session = new RestoTempSession(CURRENT.get());
        CURRENT.set(session);
        return session;
    }

    /** Область текущего потока или null. */
    @Nullable
    public static RestoTempSession current() {
        return CURRENT.get();
    }

    /** Записывает идентификаторы во временную таблицу и возвращает подзапрос по ним. */
    @NotNull
    public DetachedCriteria addSubQuery(@NotNull Collection<Guid> ids) {
        // A fresh id per call gives each subquery its own set; the id is recorded only after the
        // insert returns.
        Guid requestId = Guid.next();
        RestoTemp.fillData(HibernateSession.getJDBCConnection(), requestId, ids);
        requestIds.add(requestId);
        return RestoTemp.detachedCriteria(requestId);
    }

    public int getSubQueriesCount() {
        return requestIds.size();
    }

    @Override
    public void close() {
        // The finally block restores the previous scope even if a delete fails; the outermost
        // scope removes the ThreadLocal entry rather than leaving a value behind.
        try {
            for (Guid requestId : requestIds) {
                RestoTemp.clearData(HibernateSession.getJDBCConnection(), requestId);
            }
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
