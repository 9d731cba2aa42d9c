/*
 * Reads price list items from the database through Hibernate criteria and, when the price-list
 * cache property is on, keeps an in-memory index of item DTOs by department. The index is filled
 * from cached entities on entity load and updated after each entity flush. One read-write lock
 * guards it: the listener writes under the write lock, and full-update DTO requests read under the
 * read lock. For each key, a day's request picks the item with the latest start not after the day,
 * or, for next prices, the earliest start after it. Incremental requests use a known revision and
 * day to fetch only what changed or became current since then.
 */
package resto.chain.menu.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.PriceListItemKeyCriteriaBuilder;
import resto.chain.menu.dto.PriceListItemDto;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesFlushTask;
import resto.db.EntityManager;
import resto.db.FlushTaskListener;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@ServiceContext(RestoContexts.NOT_AEM)
public class DbPriceListItemDao extends DbTimeTableItemDao<PriceListItemKey, PriceListItem> implements PriceListItemDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The listener's run casts this to AbstractMemoryEntityManager, so when the cache is enabled
     * the injected manager must be of that type.
     */
    private final EntityManager em;
    private final ReentrantReadWriteLock indexLock = new ReentrantReadWriteLock();

    /**
     * Subscribed to the synchronizer for flush results and added to the entity manager as a load
     * listener, whose run fills the index from cached entities.
     */
    private class PriceListItemIndexUpdateListener implements FlushTaskListener, Runnable {

        @Override
        public void entityFlushTaskDone(EntitiesFlushTask task) {
            indexLock.writeLock().lock();
            try {

                // Deletions, updates and creations are applied in that order, using the persisted
                // copy of each flushed entity; entities that are not price list items are skipped.
                for (Guid id : task.getEntitiesToDeleteIds()) {
                    final CachedEntity entityClone = task.getEntityPersistedCopy(id);
                    processIfPriceListItem(entityClone, flushedByDepartment::remove);
                }

                for (Guid id : task.getEntitiesToUpdateIds()) {
                    final CachedEntity entityClone = task.getEntityPersistedCopy(id);
                    // Removing before adding keeps one entry per updated item instead of a stale
                    // one next to the new one.
                    processIfPriceListItem(entityClone, flushedByDepartment::remove);
                    processIfPriceListItem(entityClone, flushedByDepartment::add);
                }

                for (Guid id : task.getEntitiesToCreateIds()) {
                    final CachedEntity entityClone = task.getEntityPersistedCopy(id);
                    processIfPriceListItem(entityClone, flushedByDepartment::add);
                }

            } finally {
                indexLock.writeLock().unlock();
            }
        }

        @Override
        public void run() {
            LOG.debug("PriceListItemDto_department: Indexing PriceListItems for flushed cache...");
            // Adds every PriceListItem held in the entity manager's cache to the index.
            indexLock.writeLock().lock();
            try {
                ((AbstractMemoryEntityManager) em).<PriceListItem>getAllCached(PriceListItem.class).forEach(item -> processIfPriceListItem(item, flushedByDepartment::add));
            } finally {
                indexLock.writeLock().unlock();
            }
            LOG.debug("PriceListItemDto_department: Indexing PriceListItems for flushed cache... done");
        }

        /**
         * A null entity or any other type fails the instanceof test and is ignored; each accepted
         * item is wrapped with its key and a fresh DTO built from it.
         */
        private void processIfPriceListItem(Object entity, Consumer<PriceListItemKeyAndDto> consumer) {
            if (entity instanceof PriceListItem) {
                final PriceListItem item = (PriceListItem) entity;
                final PriceListItemKeyAndDto itemToProcess = new PriceListItemKeyAndDto(item.getKey(), new PriceListItemDto(item));
                consumer.accept(itemToProcess);
            }
        }
    }

    /**
     * Items are grouped by the department of their key, with the DTO id and the DTO's start date
     * as the other extracted values; a null start date makes requireNonNull throw while indexing.
     */
    @GuardedBy("indexLock")
    private final IndexedView<PriceListItemKeyAndDto, DepartmentEntity, Date> flushedByDepartment = new DefaultIndexedView<>(
            "PriceListItemDto_department",
            (PriceListItemKeyAndDto item) -> item.key.getDepartment(),
            IndexHashingStrategy.EQUALITY,
            Predicates.alwaysTrue(),
            (PriceListItemKeyAndDto item) -> item.dto.getId(),
            Ordering.natural().nullsFirst(),
            (PriceListItemKeyAndDto item) -> DateUtils.toDate(Objects.requireNonNull(item.dto.getDateFrom())),
            Ordering.natural().nullsFirst());

    /**
     * True only when the cache property is on and the synchronizer accepted the listener; only
     * then may full DTO requests be served from the index.
     */
    private final boolean flushListenerSubscribed;

    public DbPriceListItemDao(EntityManager entityManager,
                              EntitiesDatabaseSynchronizer synchronizer,
                              RestoProperties restoProperties) {

        super(PriceListItem.class, new PriceListItemKeyCriteriaBuilder());

        this.em = entityManager;

        if (restoProperties.isPriceListItemCacheEnabled()) {
            final PriceListItemIndexUpdateListener listener = new PriceListItemIndexUpdateListener();
            flushListenerSubscribed = synchronizer.subscribe(listener);
            if (flushListenerSubscribed) {
                // The load listener is added only after a successful subscription, so the index is
                // fed only when flush updates will also reach it.
                em.addEntityLoadListener(listener);
            }
        } else {
            flushListenerSubscribed = false;
        }
    }

    @Override
    public Collection<PriceListItem> getBy(AbstractDocument<?> doc) {
        // Single query for all items whose document id equals the given document's id.
        return TypedCriteria.forClass(PriceListItem.class)
                .add(PriceListItem.DOCUMENT_ID.isEqualTo(doc.getId()))
                .list();
    }

    @NotNull
    @Override
    public Map<PriceListItemKey, PriceListItem> getPriceListsItemsBy(@NotNull final Date day, @Nullable final Collection<DepartmentEntity> departments, @Nullable final Set<Product> allProducts, final boolean getNextPrices) {
        // Products are split into chunks of this size so each IN list fits the SQL Server
        // parameter limit, e.g. 2500 products with a limit of 1000 give queries for 1000, 1000 and
        // 500.
        final int maxQueryParamsCount = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount();
        final List<PriceListItem> allPriceListItems = Lists.newArrayList();
        // A null product set goes through as one call without partitioning.
        if (allProducts == null) {
            final List<PriceListItem> part = getPriceListsInternal(day, departments, null, getNextPrices);
            allPriceListItems.addAll(part);
        } else {
            for (final List<Product> part : Iterables.partition(allProducts, maxQueryParamsCount)) {
                final List<PriceListItem> items  = getPriceListsInternal(day, departments, part, getNextPrices);
                allPriceListItems.addAll(items);
            }
        }

        final Map<PriceListItemKey, PriceListItem> result = Maps.newHashMap();
        if (getNextPrices) {
            // Ascending order for next prices keeps the earliest upcoming item per key, e.g. from
            // 10 Mar rather than 20 Mar for day 5 Mar; descending order otherwise keeps the latest
            // start not after the day.
            allPriceListItems.sort(Comparator.comparing(AbstractKeyedTimeTableItem::getDateFrom));
        } else {
            allPriceListItems.sort(Comparator.comparing(AbstractKeyedTimeTableItem::getDateFrom, Comparator.reverseOrder()));
        }

        for (PriceListItem item : allPriceListItems) {
            final PriceListItemKey key = item.getKey();
            // Items without a key cannot be placed in the map and are skipped.
            if (key == null) {
                continue;
            }
            if (getNextPrices) {
                result.putIfAbsent(key, item);
            } else {
                // In current mode a second item for a key means overlapping periods: the first
                // one, with the later start, is kept and the conflict is logged as an error.
                final PriceListItem oldItem = result.get(key);
                if (oldItem == null) {
                    result.put(key, item);
                } else {
                    LOG.error.format("Full: Multiple PriceListItems found for product %s and department %s on date %tF: '%s' and '%s'", key.getProduct(), key.getDepartment().getName(), day, item, oldItem);
                }
            }
        }

        return result;
    }

    /**
     * split2 runs one criteria query per department and product chunk and joins the results;
     * current prices need dateFrom <= day < dateTo, while next prices need only dateFrom > day.
     */
    private static List<PriceListItem> getPriceListsInternal(final Date day, @Nullable final Collection<DepartmentEntity> departments, @Nullable final Collection<Product> products, final boolean getNextPrices) {
        final List<PriceListItem> priceListItems = PropertyUtil.split2(
                departments, products, PriceListItem::getProduct,
                (departmentsPart, productsPart) -> {
                    final TypedCriteria<PriceListItem> criteria = TypedCriteria.forClass(PriceListItem.class)
                            .add(PriceListItem.DEPARTMENT.isIn(departmentsPart))
                            .add(PriceListItem.PRODUCT.isIn(productsPart));

                    if(getNextPrices) {
                        criteria.add(TimeTableItem.getDateFromProperty(PriceListItem.class).greaterThan(day));
                    } else {
                        criteria.add(TimeTableItem.getDateFromProperty(PriceListItem.class).lessOrEquals(day));
                        criteria.add(TimeTableItem.DATE_TO.greaterThan(day));
                    }
                    return criteria.list();
                });
        return priceListItems;
    }

    @NotNull
    @Override
    public Map<PriceListItemKey, PriceListItemDto> getPriceListsItemDtosBy(@NotNull Date day, @Nullable Collection<DepartmentEntity> departments, @Nullable Set<Product> products, boolean getNextPrices, int knownRevision, @Nullable Date knownDay) {

        PriceListTable.validateKnownRevisionDayParams(knownRevision, knownDay);
        // A negative revision or a missing known day means the caller has nothing to diff against
        // and gets the full list.
        final boolean fullUpdate = knownRevision < 0 || knownDay == null;

        // The index is used only for full updates, with the listener subscribed and the entity
        // manager's period start not after the day; otherwise the database is queried.
        if (fullUpdate && flushListenerSubscribed && DateUtils.isBeforeOrEqual(em.getPeriodStartDate(), day)) {
            LOG.debug("Returning full price list from flush cache instead...");
            indexLock.readLock().lock();
            try {
                final Map<PriceListItemKey, PriceListItemKeyAndDto> dtos = LoadedPriceListItemDao.getProductsPricesByImpl(flushedByDepartment, day, departments, products, getNextPrices);
                // transformValues returns a live view, so each value access reads v.dto after the
                // read lock has been released.
                return Maps.transformValues(dtos, v -> v.dto);
            } finally {
                indexLock.readLock().unlock();
            }
        }

        if (fullUpdate) {
            final Map<PriceListItemKey, PriceListItem> items = getPriceListsItemsBy(day, departments, products, getNextPrices);
            // The view builds a new PriceListItemDto each time a value is read.
            return Maps.transformValues(items, PriceListItemDto::new);
        }

        final Map<PriceListItemKey, PriceListItem> items = getPriceListsItemsByImpl(day, departments, products, getNextPrices, knownRevision, knownDay);
        return Maps.transformValues(items, PriceListItemDto::new);
    }

    @NotNull
    private Map<PriceListItemKey, PriceListItem> getPriceListsItemsByImpl(@NotNull Date day, @Nullable Collection<DepartmentEntity> departments, @Nullable Set<Product> products, boolean getNextPrices, int knownRevision, @NotNull Date knownDay) {

        // Diff query: for the same day as the known one, only items with a revision above the
        // known one are returned. For a different day, an item qualifies if it changed since then,
        // or is unchanged but became current in between. For example, with known day 1 Mar,
        // revision 50 and day 5 Mar, an item at revision 40 running 3–10 Mar qualifies, while one
        // at revision 40 starting 28 Feb does not, since the caller already had it.
        final List<PriceListItem> criteriaResult = PropertyUtil.split2(departments, products, PriceListItem::getProduct, (departmentsPart, productsPart) -> {

            final TypedCriteria<PriceListItem> criteria = TypedCriteria.forClass(PriceListItem.class)
                    .add(PriceListItem.DEPARTMENT.isIn(departmentsPart))
                    .add(PriceListItem.PRODUCT.isIn(productsPart));

            if (getNextPrices) {
                criteria.add(TimeTableItem.getDateFromProperty(PriceListItem.class).greaterThan(day));

                // For next prices on a different day no revision filter is added, so all upcoming
                // items are returned.
                if (Objects.equals(day, knownDay)) {
                    criteria.add(buildRevisionGreaterThanCriteria(knownRevision));
                }
            } else {
                //day between item.dateFrom and item.dateTo
                criteria.add(TimeTableItem.getDateFromProperty(PriceListItem.class).lessOrEquals(day));

                if (Objects.equals(day, knownDay)) {
                    //item changed since the known revision
                    criteria.add(buildRevisionGreaterThanCriteria(knownRevision));
                } else {
                    //day: between item.dateFrom and item.dateTo
                    //knownDay: before item.dateFrom
                    final Junction futureToCurrentConjunction = Restrictions.conjunction()
                            .add(buildRevisionLessOrEqualsThanCriteria(knownRevision)) //revision is not newer than the known one
                            .add(TimeTableItem.DATE_TO.greaterThan(day)) //item.dateTo is after day
                            .add(TimeTableItem.getDateFromProperty(PriceListItem.class).greaterThan(knownDay)); //knownDay is before item.dateFrom

                    //changed, or became current between knownDay and day
                    criteria.add(Restrictions.disjunction().add(futureToCurrentConjunction).add(buildRevisionGreaterThanCriteria(knownRevision)));
                }
            }
            return criteria.list();
        });

        final Map<PriceListItemKey, PriceListItem> result = Maps.newHashMap();

        // Copied so the sort does not modify the list split2 returned.
        final List<PriceListItem> priceListItems = new ArrayList<>(criteriaResult);
        if (getNextPrices) {
            priceListItems.sort(Comparator.comparing(AbstractKeyedTimeTableItem::getDateFrom));
        } else {
            priceListItems.sort(Comparator.comparing(AbstractKeyedTimeTableItem::getDateFrom, Comparator.reverseOrder()));
        }

        for (PriceListItem item : priceListItems) {
            final PriceListItemKey key = item.getKey();
            if (key == null) {
                continue;
            }
            if (getNextPrices) {
                result.putIfAbsent(key, item);
            } else {
                // Whether the day falls in the item's period as computed by
                // DateUtils.isBetweenIncludingLower; diff results may also hold changed items
                // whose period has already ended.
                boolean itemIsCurrent = DateUtils.isBetweenIncludingLower(day, item.getDateFrom(), item.getDateTo());

                final PriceListItem oldItem = result.get(key);
                // With the descending sort a later item never starts after the stored one, so it
                // replaces it only when current, e.g. a changed item from 4 Mar that ended before
                // the day is replaced by a current one running 1–10 Mar.
                if (oldItem == null || itemIsCurrent || item.getDateFrom().after(oldItem.getDateFrom())) {
                    result.put(key, item);
                }
                if (oldItem != null) {
                    // Only overlapping periods count as a conflict; an ended item followed by a
                    // current one is expected in a diff.
                    if (IntervalCriteria.intersects(oldItem.getDateCriteria(), item.getDateCriteria())) {
                        LOG.warn.format("Diff: Multiple PriceListItems found for product %s and department %s on date %tF: '%s' and '%s'", key.getProduct(), key.getDepartment().getName(), day, item, oldItem);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Raw SQL fragment on the revision column, with the int revision formatted directly into it.
     */
    private static Criterion buildRevisionGreaterThanCriteria(int revision) {
        return Restrictions.sqlRestriction(String.format("%s > %s", PriceListItem.REVISION_PROPERTY, revision));
    }

    private static Criterion buildRevisionLessOrEqualsThanCriteria(int revision) {
        return Restrictions.sqlRestriction(String.format("%s <= %s", PriceListItem.REVISION_PROPERTY, revision));
    }
}
