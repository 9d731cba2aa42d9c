/*
 * Runs database lookups of session-close events. Each lookup builds one TypedCriteria query from
 * the event's property constants. List results are copied into HashSets, which drops duplicate
 * elements. An event counts as open when its CLOSE_DATE is null. The id-batch lookup hands the ids
 * to PropertyUtil.split1, which runs an IN query for each part and returns the combined list.
 */
package resto.back.sales.dao;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.config.Group;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSessionProperties;
import resto.front.ICafeSession;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;

/**
 * Dao реализация {@link CloseSessionEventsDao}.
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class AllCloseSessionEvents implements CloseSessionEventsDao {
    @UsesDB
    @Override
    public Set<CloseSessionEvent> searchByGroup(IntervalCriteria<Date> dateCriteria, Group group) {
        // Both restrictions must hold: the event DATE lies in the interval and the GROUP equals
        // the given cash register.
        return new HashSet<>(TypedCriteria.forClass(CloseSessionEvent.class).addAll(
                CloseSessionEvent.DATE.satisfies(dateCriteria),
                CloseSessionEvent.GROUP.isEqualTo(group)).list());
    }

    @UsesDB
    @Override
    public Set<CloseSessionEvent> searchRange(IntervalCriteria<Date> dateCriteria) {
        return new HashSet<>(TypedCriteria.forClass(CloseSessionEvent.class)
                .add(CloseSessionEvent.DATE.satisfies(dateCriteria))
                .list());
    }

    @UsesDB
    @NotNull
    @Override
    public Set<CloseSessionEvent> searchOpenRange(IntervalCriteria<Date> dateCriteria) {
        // This filters on OPEN_DATE, unlike searchRange, which filters on DATE. It keeps only
        // events with no CLOSE_DATE, so sessions that are already closed are left out even if they
        // opened inside the interval.
        return new HashSet<>(TypedCriteria.forClass(CloseSessionEvent.class)
                .addAll(
                        CloseSessionEvent.OPEN_DATE.satisfies(dateCriteria),
                        CloseSessionEvent.CLOSE_DATE.isNull())
                .list());
    }

    @UsesDB
    @NotNull
    @Override
    public Set<CloseSessionEvent> searchOpen() {
        // Has no date restriction, so every open session is returned whenever it was started.
        return new HashSet<>(TypedCriteria.forClass(CloseSessionEvent.class)
                .addAll(CloseSessionEvent.CLOSE_DATE.isNull())
                .list());
    }

    @Nullable
    @Override
    public CloseSessionEvent findCloseSessionEvent(ICafeSession session) {
        // Matches on the session's properties wrapped in CafeSessionProperties, not on its id. The
        // method returns null when no event matches.
        return TypedCriteria.forClass(CloseSessionEvent.class)
                .add(CloseSessionEvent.SESSION.isEqualTo(new CafeSessionProperties(session)))
                .uniqueResult();
    }

    @Override
    public CloseSessionEvent getBySessionId(Guid sessionId) {
        return TypedCriteria.forClass(CloseSessionEvent.class)
                .add(CloseSessionEvent.SESSION_ID.isEqualTo(sessionId))
                .uniqueResult();
    }

    @Override
    public Set<CloseSessionEvent> getBySessionIds(Collection<Guid> sessionIds) {
        // Each part of the ids becomes its own IN query. The merged list is then copied into a
        // set, so the order of the input ids is not kept.
        return new HashSet<>(
                PropertyUtil.<CloseSessionEvent>split1(
                        sessionIds,
                        sessionIdsPart -> TypedCriteria.forClass(CloseSessionEvent.class)
                                .add(CloseSessionEvent.SESSION_ID.isIn(sessionIdsPart))
                                .list()));
    }
}
