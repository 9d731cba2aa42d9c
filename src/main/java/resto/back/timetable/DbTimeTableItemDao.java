/*
 * Answers time-table queries against the database with Hibernate criteria for one item class.
 * Queries are built by stacking conditions: criteria restricts by key, actual adds validity at a
 * moment, intersecting adds overlap with a range, and each public method then adds ordering by
 * start date and, where one row is wanted, a limit of one. A null start date means valid from the
 * beginning and a null end date means open-ended.
 */
package resto.back.timetable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.db.hibernate.TypedCriteria;
import resto.index.IntervalCriteria;

/**
 * Доступ к элементам расписания в БД через критерии Hibernate.
 */
public class DbTimeTableItemDao<Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>>
        extends AbstractTimeTableItemDao<Key, TableItem> {

    protected final Class<TableItem> itemClass;
    /** Условие на ключ элемента */
    protected final PropertyCriteriaBuilder<Key> keyCriteriaBuilder;
    protected final ComparableProperty<Date> dateFromProperty;

    public DbTimeTableItemDao(Class<TableItem> itemClass, PropertyCriteriaBuilder<Key> keyCriteriaBuilder) {
        this.itemClass = itemClass;
        this.keyCriteriaBuilder = keyCriteriaBuilder;
        // The start-date property is resolved per item class, while the end date uses the shared
        // DATE_TO property for every class.
        this.dateFromProperty = TimeTableItem.getDateFromProperty(itemClass);
    }

    protected TypedCriteria<TableItem> criteria(@NotNull Key key) {
        return TypedCriteria.forClass(itemClass).add(keyCriteriaBuilder.isEqualTo(key));
    }

    /** Элементы, действующие в момент date. */
    protected TypedCriteria<TableItem> actual(@NotNull TypedCriteria<TableItem> criteria, @NotNull Date date) {
        // Valid at date means start <= date (or no start) and end > date (or no end), so the end
        // is exclusive: an item ending at 10:00 is not valid at 10:00, while one starting at 10:00
        // is.
        return criteria
                .add(Restrictions.or(dateFromProperty.lessOrEquals(date), Restrictions.isNull(dateFromProperty.getName())))
                .add(Restrictions.or(TimeTableItem.DATE_TO.greaterThan(date), TimeTableItem.DATE_TO.isNull()));
    }

    /** Элементы, пересекающиеся с [dateFrom, dateTo). */
    protected TypedCriteria<TableItem> intersecting(@NotNull TypedCriteria<TableItem> criteria,
                                                    @NotNull Date dateFrom, @Nullable Date dateTo) {
        // Without dateTo the range has no upper bound, so only the end condition applies. Example:
        // the range [1st, 10th) matches an item [5th, 20th), since 5th < 10th and 20th > 1st, but
        // not an item ending exactly on the 1st.
        if (dateTo != null) {
            criteria.add(Restrictions.or(dateFromProperty.lessThan(dateTo), Restrictions.isNull(dateFromProperty.getName())));
        }
        return criteria.add(Restrictions.or(TimeTableItem.DATE_TO.greaterThan(dateFrom), TimeTableItem.DATE_TO.isNull()));
    }

    @Nullable
    private static <T> T first(@NotNull List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    @Nullable
    @Override
    public TableItem get(@NotNull Guid id) {
        return TypedCriteria.forClass(itemClass).add(Entity.ID.isEqualTo(id)).uniqueResult();
    }

    @Nullable
    @Override
    public TableItem getByDate(@NotNull Key key, @NotNull Date date) {
        // Among items valid at date, the one with the latest start wins, and the limit of one
        // fetches only that row.
        return first(actual(criteria(key), date).addOrder(dateFromProperty, false).setMaxResults(1).list());
    }

    @Nullable
    @Override
    public TableItem getByDateBefore(@NotNull Key key, @NotNull Date date) {
        // The first query cannot return an item with no start, since lessThan does not match NULL;
        // such an item is returned by the fallback only when no dated earlier item exists.
        TableItem result = first(criteria(key).add(dateFromProperty.lessThan(date))
                .addOrder(dateFromProperty, false).setMaxResults(1).list());
        // элемент без даты начала самый ранний (при сортировке по убыванию PostgreSQL ставит NULL первым)
        return result != null ? result : first(criteria(key).add(Restrictions.isNull(dateFromProperty.getName())).setMaxResults(1).list());
    }

    @Nullable
    @Override
    public TableItem getNextAfterDate(@NotNull Key key, @NotNull Date date) {
        // Strictly after date: an item starting exactly at date is not returned, and items without
        // a start never match.
        return first(criteria(key).add(dateFromProperty.greaterThan(date))
                .addOrder(dateFromProperty, true).setMaxResults(1).list());
    }

    @NotNull
    @Override
    public Collection<TableItem> getAll(@NotNull Key key) {
        return criteria(key).addOrder(dateFromProperty, true).list();
    }

    @NotNull
    @Override
    public Collection<Key> getAllKeys() {
        Collection<Key> keys = new LinkedHashSet<>();
        // Loads every item of the class to collect keys; the LinkedHashSet drops repeated keys and
        // keeps first-seen order.
        for (TableItem item : TypedCriteria.forClass(itemClass).list()) {
            keys.add(item.getKey());
        }
        return keys;
    }

    @NotNull
    @Override
    public Map<Key, TableItem> getAllByDate(Date date) {
        Map<Key, TableItem> result = new HashMap<>();
        // по возрастанию даты начала: при пересечении остаётся элемент, начавшийся позже
        for (TableItem item : actual(TypedCriteria.forClass(itemClass), date).addOrder(dateFromProperty, true).list()) {
            // Example: items for key K starting on the 1st and the 5th, both valid on the 7th, are
            // put in that order, so the 5th replaces the 1st.
            result.put(item.getKey(), item);
        }
        return result;
    }

    @NotNull
    @Override
    public Collection<Key> getAllKeysByDate(Date date) {
        // Built from the full item map, so it costs as much as getAllByDate.
        return getAllByDate(date).keySet();
    }

    @Override
    public void processAllByDate(@NotNull Date date, @NotNull ResultProcessor<Map<Key, TableItem>> processor) {
        // The processor receives the whole map in a single call.
        processor.process(getAllByDate(date));
    }

    @NotNull
    @Override
    public Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date dateFrom, @Nullable Date dateTo) {
        return intersecting(criteria(key), dateFrom, dateTo).addOrder(dateFromProperty, true).list();
    }

    @NotNull
    @Override
    public Collection<TableItem> getAllByIntersection(@NotNull Date dateFrom, @Nullable Date dateTo) {
        // Not restricted by key and not ordered; the result is copied into a new ArrayList.
        return new ArrayList<>(intersecting(TypedCriteria.forClass(itemClass), dateFrom, dateTo).list());
    }

    @NotNull
    @Override
    public Collection<TableItem> getByDateFrom(@NotNull Key key, @NotNull IntervalCriteria<Date> criteria) {
        // Selects by start date alone against the given interval, ascending; end dates play no
        // part here.
        return criteria(key).add(dateFromProperty.satisfies(criteria)).addOrder(dateFromProperty, true).list();
    }
}
