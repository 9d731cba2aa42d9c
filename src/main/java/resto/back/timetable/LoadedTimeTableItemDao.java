/*
 * Keeps time-table items of one entity class in memory and answers date queries over them. An
 * indexed view, registered with the entity manager, groups the items by key and orders them by
 * start date. Each per-key query reads that key's items from the view and scans them in start
 * order; a null start counts as MIN_DATE and a null end as open-ended. The whole-table queries
 * repeat the per-key query for every key in the view. getByDateBefore and getNextAfterDate depend
 * on the start-date order, because they stop at the first item past the date.
 */
package resto.back.timetable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

/**
 * Доступ к элементам расписания, загруженным в память: элементы каждого ключа лежат в индексе,
 * упорядоченные по дате начала.
 */
public class LoadedTimeTableItemDao<Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>>
        extends AbstractTimeTableItemDao<Key, TableItem> {

    protected final Class<TableItem> itemClass;
    protected final AbstractMemoryEntityManager entityManager;
    /** Элементы по ключу, упорядоченные по дате начала (null — как MIN_DATE) */
    protected final DefaultIndexedView<TableItem, Key, Date, Guid> indexByKey;

    public LoadedTimeTableItemDao(Class<TableItem> itemClass, AbstractMemoryEntityManager entityManager) {
        this.itemClass = itemClass;
        this.entityManager = entityManager;
        // The view is named after the class's simple name plus "_timeTableKey". It groups items by
        // getKey and orders them by dateFromOf, so items with no start date sort first.
        this.indexByKey = DefaultIndexedView.createIndexedView(
                itemClass.getSimpleName() + "_timeTableKey",
                KeyedTimeTableItem::getKey,
                LoadedTimeTableItemDao::dateFromOf,
                IndexHashingStrategy.EQUALITY_NOTNULL);
        // Every query below reads only from this view; none goes back to the entity manager except
        // get by id.
        entityManager.addIndexedView(itemClass, indexByKey);
    }

    @NotNull
    static Date dateFromOf(@NotNull TimeTableItem item) {
        // A missing start is treated as MIN_DATE, so the item counts as started since the
        // beginning of time; with both ends null it is actual at any date.
        return item.getDateFrom() == null ? DateUtils.MIN_DATE : item.getDateFrom();
    }

    /** Действует ли элемент в момент date: [dateFrom, dateTo). */
    static boolean isActual(@NotNull TimeTableItem item, @NotNull Date date) {
        // The interval is half-open: an item from 10:00 to 12:00 is actual at 10:00 and at 11:59,
        // but not at 12:00.
        return !dateFromOf(item).after(date) && (item.getDateTo() == null || item.getDateTo().after(date));
    }

    /** Пересекается ли элемент с интервалом [dateFrom, dateTo), dateTo == null — без конца. */
    static boolean intersects(@NotNull TimeTableItem item, @NotNull Date dateFrom, @Nullable Date dateTo) {
        // Intervals that only touch do not intersect: an item [10:00, 12:00) against a query
        // starting at 12:00 gives false, because its end is not after 12:00.
        return (dateTo == null || dateFromOf(item).before(dateTo))
                && (item.getDateTo() == null || item.getDateTo().after(dateFrom));
    }

    @Nullable
    @Override
    public TableItem get(@NotNull Guid id) {
        return entityManager.get(itemClass, id);
    }

    @Nullable
    @Override
    public TableItem getByDate(@NotNull Key key, @NotNull Date date) {
        // Every item of the key is scanned with no early exit, and the last actual one in start
        // order is kept. When several items overlap the date, the one with the latest start wins.
        TableItem result = null;
        for (TableItem item : indexByKey.getAll(key)) {
            if (isActual(item, date)) {
                result = item;
            }
        }
        return result;
    }

    @Nullable
    @Override
    public TableItem getByDateBefore(@NotNull Key key, @NotNull Date date) {
        TableItem result = null;
        for (TableItem item : indexByKey.getAll(key)) {
            // The scan stops at the first item starting at or after date, so the result is the
            // last item starting strictly before it. Its end date is not checked.
            if (!dateFromOf(item).before(date)) {
                break;
            }
            result = item;
        }
        return result;
    }

    @Nullable
    @Override
    public TableItem getNextAfterDate(@NotNull Key key, @NotNull Date date) {
        for (TableItem item : indexByKey.getAll(key)) {
            // The comparison is strict: an item starting exactly at date is skipped, and the first
            // one starting later is returned.
            if (dateFromOf(item).after(date)) {
                return item;
            }
        }
        return null;
    }

    @NotNull
    @Override
    public Collection<TableItem> getAll(@NotNull Key key) {
        return indexByKey.getAll(key);
    }

    @NotNull
    @Override
    public Collection<Key> getAllKeys() {
        // The key set is copied into a new list, so callers do not hold the view's own set.
        return new ArrayList<>(indexByKey.getKeySet());
    }

    @NotNull
    @Override
    public Map<Key, TableItem> getAllByDate(Date date) {
        // Keys that have no item actual at date are left out of the map, not mapped to null.
        Map<Key, TableItem> result = new HashMap<>();
        for (Key key : indexByKey.getKeySet()) {
            TableItem item = getByDate(key, date);
            if (item != null) {
                result.put(key, item);
            }
        }
        return result;
    }

    @NotNull
    @Override
    public Collection<Key> getAllKeysByDate(Date date) {
        // Builds the full key-to-item map and returns its key set.
        return getAllByDate(date).keySet();
    }

    @Override
    public void processAllByDate(@NotNull Date date, @NotNull ResultProcessor<Map<Key, TableItem>> processor) {
        // The processor is called once, with the whole map built in one pass.
        processor.process(getAllByDate(date));
    }

    @NotNull
    @Override
    public Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date dateFrom, @Nullable Date dateTo) {
        // Matching items keep the view's start-date order.
        List<TableItem> result = new ArrayList<>();
        for (TableItem item : indexByKey.getAll(key)) {
            if (intersects(item, dateFrom, dateTo)) {
                result.add(item);
            }
        }
        return result;
    }

    @NotNull
    @Override
    public Collection<TableItem> getAllByIntersection(@NotNull Date dateFrom, @Nullable Date dateTo) {
        List<TableItem> result = new ArrayList<>();
        for (Key key : indexByKey.getKeySet()) {
            // The per-key results are concatenated in the order the key set iterates.
            result.addAll(getAllByIntersection(key, dateFrom, dateTo));
        }
        return result;
    }

    @NotNull
    @Override
    public Collection<TableItem> getByDateFrom(@NotNull Key key, @NotNull IntervalCriteria<Date> criteria) {
        // The range check is done by the view on its ordering value, dateFromOf, so an item with
        // no start date is compared as MIN_DATE.
        return indexByKey.searchRange(key, criteria);
    }
}
