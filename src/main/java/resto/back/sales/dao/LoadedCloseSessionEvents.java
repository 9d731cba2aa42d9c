/*
 * Answers queries about close-session events from three in-memory indexed views that are built as
 * fields and registered with the entity manager passed to the constructor. The group view is keyed
 * by the session's group and ranged by event date. The session-id view is keyed by session id. The
 * open view is keyed by isOpen, admits only events that are not closed, and orders them by open
 * date. Each query reads one view, and most copy the result into a new HashSet.
 * findCloseSessionEvent combines the group view with the current period taken from the service
 * locator.
 */
package resto.back.sales.dao;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.config.Group;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.ICafeSession;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.collect.CollectionsUtil;

@ServiceContext(RestoContexts.AEM)
public class LoadedCloseSessionEvents implements CloseSessionEventsDao {
    /**
     * The key is the session's group, or null when the event has no session. The cast assumes only
     * CloseSessionEvent instances reach this function.
     */
    private final DefaultIndexedView<CloseSessionEvent, Group, Date, Guid> indexByGroup =
            DefaultIndexedView.createIndexedView("CloseSessionEvent_group",
                    new Function<RestoEvent, Group>() {
                        @Override
                        public Group apply(@Nullable RestoEvent input) {
                            CloseSessionEvent input2 = (CloseSessionEvent) input;
                            return input2.getSession() != null ? input2.getSession().getGroup() : null;
                        }
                    }, RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY);

    /**
     * The key comes from getSessionId(), but it is null whenever getSession() is null, even if a
     * session id is present.
     */
    private final DefaultIndexedView<CloseSessionEvent, Guid, Date, Guid> indexBySessionId =
            DefaultIndexedView.createIndexedView("CloseSessionEvent_id",
                    new Function<RestoEvent, Guid>() {
                        @Override
                        public Guid apply(@Nullable RestoEvent input) {
                            CloseSessionEvent input2 = (CloseSessionEvent) input;
                            return input2.getSession() != null ? input2.getSessionId() : null;
                        }
                    }, RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY
            );

    /**
     * Built with the full constructor rather than createIndexedView, so it can filter entries and
     * order them by open date instead of event date.
     */
    private final DefaultIndexedView<CloseSessionEvent, Boolean, Date, Guid> indexOpenSessions =
            new DefaultIndexedView<>("CloseSessionEvent_isOpen",
                    new Function<RestoEvent, Boolean>() {
                        @Override
                        public Boolean apply(@Nullable RestoEvent input) {
                            return ((CloseSessionEvent) input).isOpen();
                        }
                    },
                    IndexHashingStrategy.EQUALITY, new Predicate<CloseSessionEvent>() {
                @Override
                public boolean apply(@Nullable CloseSessionEvent input) {
                    // Only events whose isClosed() is false enter this view, so searching key true
                    // returns open sessions. There is no null check on input.
                    return !input.isClosed();
                }
            }, Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                    new Function<RestoEvent, Date>() {
                        @Override
                        public Date apply(@Nullable RestoEvent input) {
                            return ((CloseSessionEvent) input).getOpenDate();
                        }
                    }, Ordering.natural().nullsLast(), false);

    /**
     * Field initializers run first, so all three views exist before they are registered here.
     */
    public LoadedCloseSessionEvents(AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(CloseSessionEvent.class, indexByGroup);
        entityManager.addIndexedView(CloseSessionEvent.class, indexBySessionId);
        entityManager.addIndexedView(CloseSessionEvent.class, indexOpenSessions);
    }

    @Override
    public Set<CloseSessionEvent> searchByGroup(IntervalCriteria<Date> dateCriteria, final Group group) {
        // The copy into a HashSet hands the caller its own mutable set and drops duplicates.
        return new HashSet<>(indexByGroup.searchRange(group, dateCriteria));
    }

    @Override
    public Set<CloseSessionEvent> searchRange(IntervalCriteria<Date> dateCriteria) {
        // searchRangeUnion merges the date-range matches of every group key into one result.
        return new HashSet<>(indexByGroup.searchRangeUnion(dateCriteria));
    }

    @Override
    public
    @NotNull
    Set<CloseSessionEvent> searchOpenRange(IntervalCriteria<Date> dateCriteria) {
        // Key true combined with the not-closed filter gives open sessions whose event date falls
        // in the interval.
        return new HashSet<>(indexOpenSessions.searchRange(true, dateCriteria));
    }

    @Override
    public
    @NotNull
    Set<CloseSessionEvent> searchOpen() {
        return new HashSet<>(indexOpenSessions.getAll(true));
    }

    @Override
    public
    @Nullable
    CloseSessionEvent findCloseSessionEvent(ICafeSession session) {
        // The search is limited to the current period from the global EntityManager, so an event
        // dated outside it is not found.
        final IntervalCriteria<Date> currentPeriod = RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true);
        // This is a linear scan over the group's events in the period, and only an event whose
        // group equals the session's group can match.
        for (CloseSessionEvent event : searchByGroup(currentPeriod, session.getGroup())) {
            if (session.getId().equals(event.getSessionId())) {
                return event;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public CloseSessionEvent getBySessionId(Guid sessionId) {
        // If several events share the id, the first one the view returns wins. No match gives
        // null.
        return CollectionsUtil.firstOrNull(indexBySessionId.getAll(sessionId));
    }

    @Override
    public Set<CloseSessionEvent> getBySessionIds(Collection<Guid> sessionId) {
        Set<CloseSessionEvent> result = new HashSet<>();

        // An empty collection gives an empty set. The set merges events that are found under more
        // than one id.
        for (Guid guid : sessionId) {
            result.addAll(indexBySessionId.getAll(guid));
        }

        return result;
    }

    /**
     * Adds nothing to RestoEventLoader except a protected constructor that passes true to it.
     */
    public static class CloseSessionEventsLoader extends RestoEventLoader {
        protected CloseSessionEventsLoader() {
            super(true);
        }
    }
}
