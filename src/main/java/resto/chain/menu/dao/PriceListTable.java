/*
 * Keeps price-list items as a conflict-aware timetable and answers three kinds of queries over
 * them. Conflict search loads stored scheduled items for the new items' departments and products,
 * groups them by partial key, and pairs each new item with stored items whose schedules and date
 * criteria both intersect. Price queries walk one or more dates through processAllByDate and keep
 * only the entries of one department. Item lookup uses PriceListItemDao for dates inside the
 * entity manager's period and DbPriceListItemDao otherwise. A nested loader marks every price-list
 * item as needing a revision update.
 */
package resto.chain.menu.dao;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.DateDetalization;
import resto.back.store.Product;
import resto.back.timetable.ConflictAwareTimeTable;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDao;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.RevisionIncrementMode;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;
import resto.rpc.UsesDB;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.time.PeriodScheduleInfo;

/**
 * Работа с прайс-листами.
 * Можно:
 *  - найти позиции с конфликтующим расписанием
 *  - получить цены за период с заданной детализацией
 *  - получить цены продуктов на заданную дату
 */
public class PriceListTable extends ConflictAwareTimeTable<PriceListItemKey, PriceListItem> {

    public PriceListTable(TimeTableItemDao dao, EntityManager em) {
        super(dao, em);
    }

    //region ConflictAwareTimeTable
    protected boolean isConflictSearchNeeded(@NotNull PriceListItem item) {
        // Only scheduled items take part in conflict search, so unscheduled items are never
        // checked.
        return item.isScheduled();
    }

    @NotNull
    @Override
    public Map findConflictingItems(@NotNull SearchMode filter, @NotNull Date storeDate,
                                                            @NotNull Collection newItems) {
        // An empty input returns a fresh empty map without touching the DAO.
        if (newItems.isEmpty()) {
            return new HashMap<>();
        }
        // Departments are a transformed view and may repeat; products are copied into a set, so
        // duplicates collapse.
        Collection<DepartmentEntity> departments = Collections2.transform(newItems, Departmentable.FUNCTION_DEPARTMENT);
        Set<Product> products = new HashSet<>(Collections2.transform(newItems, PriceListItem.FUNCTION_PRODUCT));

        // The store date goes through em.fixDate before the query, but each new item is still
        // compared against the unfixed storeDate below.
        Date dateInPeriod = em.fixDate(storeDate);

        PriceListItemDao priceListItemDao = RestoServiceLocator.get(PriceListItemDao.class);
        // The search-mode flag isGetNextItems becomes the DAO's getNextPrices argument; only the
        // item values are used, and the DAO keys are dropped.
        Collection<PriceListItem> oldItemsList = priceListItemDao.getPriceListsItemsBy(dateInPeriod, departments, products, filter.isGetNextItems()).values();

        // Индексация по неполному ключу
        final Multimap<PriceListItemKey, PriceListItem> oldItemsMap = Multimaps.index(Collections2.filter(oldItemsList, new Predicate<PriceListItem>() {
             @Override
             public boolean apply(PriceListItem item) {
                 // Stored items without a schedule are dropped here, so they can never be reported
                 // as conflicts.
                 return item.isScheduled();
             }
         }), new Function<PriceListItem, PriceListItemKey>() {
            @Override
            public PriceListItemKey apply(PriceListItem item) {
                // Grouping by partial key lets a new item find every stored item sharing that
                // partial key, whatever the rest of its key holds.
                return item.getKey().getPartialKey();
            }
        });

        // A list multimap lets one new item collect several conflicting stored items.
        Multimap<PriceListItem, PriceListItem> conflictingItems = ArrayListMultimap.create();

        for (PriceListItem newItem : (Collection<PriceListItem>) newItems) {
            final PeriodScheduleInfo newScheduleInfo = newItem.getSchedule();

            // Every new item must start exactly at storeDate; a mismatch makes Validate throw
            // IllegalArgumentException and aborts the whole search.
            Validate.isTrue(storeDate.equals(newItem.getDateFrom()), String.format("newItem.dateFrom %tF %<tT is different from common dateFrom %tF %<tT: %s",
                newItem.getDateFrom(), storeDate, newItem));
            // A new item with a null schedule throws NullPointerException, because the
            // intersection test below needs one.
            Validate.notNull(newScheduleInfo, String.format("Schedule is null in document %s %s %tF %<tT assumed to be schedule-based for item %s",
                newItem.getDocumentId(), newItem.getDocumentNumber(), newItem.getDateFrom(), newItem));

            // Неполный ключ позиции
            final Collection<PriceListItem> oldItems = oldItemsMap.get(newItem.getKey().getPartialKey());

            for (PriceListItem oldItem : oldItems) {
                // Проверка расписания
                if (oldItem.isScheduled()) {
                    final Guid oldDocumentId = oldItem.getScheduledDocument();
                    final PeriodScheduleInfo oldScheduleInfo = oldItem.getSchedule();

                    // Если вся старая позициия или часть старых позиций принадлежит тому же документу, то само пересекаение расписаний будет из-за того что документ пересекается сам с собой
                    if (!filter.isIncludeSameDocument() && Objects.equals(newItem.getDocumentId(), oldItem.getDocumentId())) {
                        continue;
                    }
                    Validate.notNull(oldScheduleInfo, String.format("Schedule is null in document %s assumed be time-based by item %s", oldDocumentId, oldItem));
                    // Both tests must pass: weekly schedules that overlap but date ranges that do
                    // not (for example January against March) give no conflict.
                    if (!newScheduleInfo.intersects(oldScheduleInfo)) {
                        continue;
                    }
                    if (!IntervalCriteria.intersects(oldItem.getDateCriteria(), newItem.getDateCriteria())) {
                        continue;
                    }
                    // Пересекается с активной или неактивной позицией
                    conflictingItems.put(newItem, oldItem);

                }
            }
        }

        // The map has keys only for new items with at least one conflict; new items without
        // conflicts are absent rather than mapped to empty lists.
        return conflictingItems.asMap();
    }
    //endregion

    //region Date Products PriceListItems
    /**
     * Получение цен подразделения по всем датам периода с заданной детализацией
     */
    public Map<Date, Set<PriceListItem>> getProductsPriceByPeriod(Date dateFrom, Date dateTo, DateDetalization dateDetalization, DepartmentEntity accountingCenter) {
        // LinkedHashMap keeps the dates in the order the detalization handler produced them.
        Map<Date, Set<PriceListItem>> prices = new LinkedHashMap<>();
        // The detalization handler expands the range into snapshot dates using the corporation's
        // date format settings.
        List<Date> datePeriodsList = dateDetalization.getHandler().getAllDates(dateFrom, dateTo,
                CorporationService.getCorporation().getDateFormatSettings()
        );
        for (Date dateSnapshot : datePeriodsList) {
            // Whenever the callback runs it stores a set for that date, so a date with no prices
            // for the department still gets an empty set.
            processAllByDate(dateSnapshot, items -> {
                Set<PriceListItem> pricesSet = new LinkedHashSet<>();
                for (Map.Entry<PriceListItemKey, PriceListItem> itemEntry : items.entrySet()) {
                    // Compared with equals, as in getProductsPricesByDate, so equal department
                    // instances match.
                    if (itemEntry.getKey().getDepartment().equals(accountingCenter)) {
                        pricesSet.add(itemEntry.getValue());
                    }
                }
                prices.put(dateSnapshot, pricesSet);
            });
        }
        return prices;
    }

    /**
     * Returns product to price for one department on one date; if two entries share a product, the
     * later one in iteration order wins.
     */
    public Map<Product, BigDecimal> getProductsPricesByDate(Date date, DepartmentEntity accountingCenter) {
        Map<Product, BigDecimal> prices = new HashMap<>();
        processAllByDate(date, items -> {
            for (Map.Entry<PriceListItemKey, PriceListItem> itemEntry : items.entrySet()) {
                if (itemEntry.getKey().getDepartment().equals(accountingCenter)) {
                    prices.put(itemEntry.getKey().getProduct(), itemEntry.getValue().getPrice());
                }
            }
        });

        return prices;
    }
    //endregion

    //region getPriceListsItemsBy
    @UsesDB
    @NotNull
    public Map<PriceListItemKey, PriceListItem> getPriceListsItemsByUnsafe(@NotNull Date date, @NotNull Collection<DepartmentEntity> departments, @NotNull Set<Product> products, boolean getNextPrices) {
        // Same split as getPriceListItemsBy, but no transaction or session is opened here, so the
        // call runs in whatever database context the caller already has.
        if (RestoServiceLocator.get(EntityManager.class).isInPeriod(date)) {
            PriceListItemDao priceListItemDao = RestoServiceLocator.get(PriceListItemDao.class);
            return priceListItemDao.getPriceListsItemsBy(date, departments, products, getNextPrices);
        } else {
            // Dates outside the entity manager's period are read through DbPriceListItemDao
            // instead.
            return RestoServiceLocator.get(DbPriceListItemDao.class).getPriceListsItemsBy(date, departments, products, getNextPrices);
        }
    }

    /**
     * Same period split as the unsafe variant, but it opens its own transaction inside the period
     * and a Hibernate session outside it, using the same DAOs as the unsafe variant.
     */
    @NotTransacted
    @NotNull
    public Map<PriceListItemKey, PriceListItem> getPriceListItemsBy(
        @NotNull Date date, @NotNull Collection<DepartmentEntity> departments,
        @NotNull Set<Product> products, boolean getNextPrices) {

        if (RestoServiceLocator.get(EntityManager.class).isInPeriod(date)) {
            return RestoServiceLocator.get(EntityManager.class)
                    .callTransacted(() -> RestoServiceLocator.get(PriceListItemDao.class)
                            .getPriceListsItemsBy(date, departments, products, getNextPrices)
                    );
        } else {
            // Outside the period the DAO call runs inside HibernateSession.exec instead of a
            // transaction.
            return HibernateSession.exec(() -> RestoServiceLocator.get(DbPriceListItemDao.class)
                    .getPriceListsItemsBy(date, departments, products, getNextPrices));
        }

    }
    //endregion


    public static void validateKnownRevisionDayParams(int knownRevision, @Nullable Date knownDay) {
        // Known day and revision must be given together (day non-null, revision zero or more) or
        // left out together (null day, negative revision); for example (-1, null) passes, while
        // (5, null) or (-1, some day) throws.
        if (knownDay != null && knownRevision < 0) {
            throw new InconsistentRevisionDayException(
                String.format("knownRevision is not specified for differential update from knownDay %tF", knownDay));
        }
        if ((knownDay == null) && (knownRevision >= 0)) {
            throw new InconsistentRevisionDayException(
                String.format("knownDay is not specified for differential update from knownRevision %d", knownRevision));
        }
    }

    //region IoC
    public static PriceListTable getInstance() {
        // Returns the instance registered in the service locator rather than creating a new table.
        return RestoServiceLocator.get(PriceListTable.class);
    }
    //endregion

    //region Inner: PriceListItemLoader
    public static class PriceListItemLoader extends TimeTable.KeyedTimeTableItemLoader {
        /**
         * Always answers NEED_UPDATE; the backup and both revision maps are ignored and left
         * unchanged.
         */
        public @NotNull RevisionIncrementMode getRevisionIncrementMode(@NotNull PriceListItem entity, @Nullable ByValue<PriceListItem> backup, @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld, @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
            return RevisionIncrementMode.NEED_UPDATE;
        }

        @Override
        public @NotNull RevisionIncrementMode getRevisionIncrementMode(@NotNull CachedEntity entity, @Nullable ByValue backup, @NotNull LoggingMultiMap revisionKeepOld, @NotNull LoggingMultiMap revisionResetToZero) {
            // The untyped override casts to PriceListItem, so passing any other entity type throws
            // ClassCastException.
            return getRevisionIncrementMode((PriceListItem) entity, backup, revisionKeepOld, revisionResetToZero);
        }
    }
    //endregion

}
