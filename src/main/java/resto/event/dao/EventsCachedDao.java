/*
 * Serves user events by revision, answering recent revisions from an in-memory map and older ones
 * from the database through the superclass query. The first getEvents call registers an
 * after-commit listener inside a transaction, and from then on the listener files each created
 * UserEvent it receives under its revision. Readers take the read lock and the listener takes the
 * write lock on the same map, and the listener also keeps a running event count. Whenever a new
 * revision is added, the oldest revisions are dropped while either configured limit is exceeded. A
 * query returns database events not already held in the cache, followed by the matching cached
 * events.
 */
package resto.event.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.db.AbstractObjectEventListener;
import resto.db.AsyncEntityManager;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.revisions.RevisionManager;
import resto.event.UserEvent;
import resto.event.UserEventAttribute;
import resto.index.IntervalCriteria;

public class EventsCachedDao extends EventsDao {

    private final RevisionManager revisionManager;
    private final AsyncEntityManager entityManager;

    /**
     * Limit on the total number of cached events, enforced by cleanCache together with the
     * revision limit.
     */
    private final int maxCachedEvents;
    private final int maxCachedRevisions;

    /**
     * Guards both cache and its lists; eventsCount is only changed while the write lock is held.
     */
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
    /**
     * Revision to the events created in it, in arrival order; the TreeMap ordering makes firstKey
     * the oldest cached revision and lets subMap select a revision range.
     */
    private final SortedMap<Integer, List<UserEvent>> cache = new TreeMap<>();

    /**
     * Set once the listener is registered; volatile so the unlocked check in ensureInitialized
     * sees another thread's write.
     */
    private volatile boolean active;
    /**
     * Sum of the sizes of all lists in cache, raised in onCreated and lowered when cleanCache
     * drops a revision.
     */
    private volatile int eventsCount;

    private final ObjectEventListener<CachedEntity> transactionListener = new NewEventsListener();

    public EventsCachedDao(final RestoProperties restoProperties, final AsyncEntityManager entityManager, final RevisionManager revisionManager) {
        this.revisionManager = revisionManager;
        this.entityManager = entityManager;

        this.maxCachedEvents = restoProperties.getEventCacheMaxItemsCount();
        this.maxCachedRevisions = restoProperties.getEventCacheMaxRevisionsCount();
    }

    @Override
    public Iterator<UserEvent> getEvents(@NotNull final IntervalCriteria<Date> timeCriteria, final int fromRevision, @Nullable final Collection<String> eventTypes, @Nullable final Collection<String> orderNums) {
        ensureInitialized();

        // Revisions at or above this value are not treated as committed and serve as the exclusive
        // upper bound for cached results.
        final int minUncommittedRevision = revisionManager.getMinUncommittedRevision();

        if (fromRevision >= minUncommittedRevision) { // nothing to load -> return empty iterator
            return Collections.emptyIterator();
        }

        // Keyed by event id, so the key set can later exclude database rows already found in the
        // cache; LinkedHashMap keeps revision order, then arrival order.
        final Map<Guid, UserEvent> eventMap = new LinkedHashMap<>();
        int minCachedRevision;

        cacheLock.readLock().lock();

        try {
            if (cache.isEmpty()) {
                // With nothing cached, every revision below the uncommitted bound counts as
                // uncached, so the database path below is taken whenever fromRevision is lower.
                minCachedRevision = minUncommittedRevision;
            } else {
                minCachedRevision = cache.firstKey();

                // Order numbers arrive as strings; they are parsed once here rather than per
                // event. Matching ignores scale, so "5" matches a stored 5.0.
                final List<BigDecimal> nums = orderNums == null ? null : orderNums.stream().map(BigDecimal::new).collect(Collectors.toList());

                // subMap is half-open, e.g. cached keys 8, 9, 11 with fromRevision 9 and bound 11
                // yield only revision 9's events.
                cache.subMap(fromRevision, minUncommittedRevision).values().stream() //
                        .flatMap(List::stream) //
                        .filter(e -> eventTypes == null || eventTypes.contains(e.getEventType())) //
                        .filter(e -> nums == null || hasSpecificOrderNum(e, nums)) //
                        .filter(e -> IntervalCriteria.contains(timeCriteria, e.getDate())) //
                        .forEach(e -> eventMap.put(e.getId(), e)) //
                ;
            }
        } finally {
            cacheLock.readLock().unlock();
        }

        // revisions older than the cache are loaded from the database, skipping events already taken from the cache
        if (minCachedRevision > fromRevision) {
            // The database query has no upper revision bound, so it can return events the cache
            // also holds; e.g. fromRevision 5 and cache starting at 8 gives database rows from 5
            // onward, and those whose id is in eventMap are filtered out.
            final Iterator<UserEvent> dbEvents = super.getEvents(timeCriteria, fromRevision, eventTypes, orderNums);
            return Iterators.concat( //
                    Iterators.filter(dbEvents, Predicates.compose(Predicates.not(Predicates.in(eventMap.keySet())), Entity.FUNCTION_ID)), //
                    eventMap.values().iterator() //
            );
        } else {
            // The cache starts at or below fromRevision, so the database is not queried.
            return eventMap.values().iterator();
        }

    }

    /**
     * False when the event has no orderNum attribute or the attribute has no number; compareTo
     * equality ignores scale.
     */
    private static boolean hasSpecificOrderNum(@NotNull final UserEvent e, @NotNull final List<BigDecimal> nums) {
        final UserEventAttribute orderNumAttr = e.getAttribute("orderNum");
        final BigDecimal value = orderNumAttr == null ? null : orderNumAttr.getValueNumber();
        return value != null && nums.stream().anyMatch(n -> n.compareTo(value) == 0);
    }

    /**
     * Checks the flag again inside the transaction before adding the listener, so a caller that
     * gets there after another has set the flag does not register it a second time.
     */
    private void ensureInitialized() {
        if (!active) {
            entityManager.runTransacted(() -> {
                if (!active) {
                    entityManager.addAfterTransactionCommitListener(transactionListener);
                }
                active = true;
            });
        }
    }

    // For tests
    public void ensureInitializedForTests() {
        ensureInitialized();
    }

    /**
     * Adds each created UserEvent to the cache under its revision; other CachedEntity types are
     * ignored.
     */
    private class NewEventsListener extends AbstractObjectEventListener<CachedEntity> {

        @Override
        public void onCreated(final CachedEntity entity) {
            if (entity instanceof UserEvent) {
                final UserEvent userEvent = (UserEvent) entity;
                final Integer revision = userEvent.getRevision();

                cacheLock.writeLock().lock();

                try {
                    final List<UserEvent> revisionEvents = cache.get(revision);

                    if (revisionEvents == null) {
                        // Cleanup runs only when a new revision appears, so events appended to an
                        // existing revision can push eventsCount above maxCachedEvents until the
                        // next new revision arrives.
                        cache.put(revision, Lists.newArrayList(userEvent));
                        cleanCache();
                    } else {
                        revisionEvents.add(userEvent);
                    }
                    // Counted after cleanCache has run, so the count that pass compared did not
                    // include the event just inserted.
                    ++eventsCount;
                } finally {
                    cacheLock.writeLock().unlock();
                }
            }
        }

        // drops the oldest revisions while the cache exceeds its limits, always keeping at least one
        private void cleanCache() {
            // size > 1 keeps the newest revision even when it alone exceeds the limits; e.g.
            // maxCachedRevisions 3 and keys 1 to 4 removes only revision 1.
            while (cache.size() > 1 && //
                    (cache.size() > maxCachedRevisions || //
                            eventsCount > maxCachedEvents)) {

                final List<UserEvent> removed = cache.remove(cache.firstKey());
                if (removed != null) {
                    eventsCount -= removed.size();
                }
            }
        }

    }

}
