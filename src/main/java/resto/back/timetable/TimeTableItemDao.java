/*
 * Declares the queries on keyed time-table items: by id, by key with a date, by key alone, and by
 * date across all keys. Instances come from TimeTableItemDaoFactory.
 */
package resto.back.timetable;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.index.IntervalCriteria;

public interface TimeTableItemDao<Key, TableItem extends KeyedTimeTableItem<Key>> {
    /**
     * A missing id yields null here, while getStrict below is declared never to return null.
     */
    @Nullable
    TableItem get(@NotNull Guid id);

    @NotNull
    TableItem getStrict(@NotNull Guid id);

    @Nullable
    TableItem getByDate(@NotNull Key key, @NotNull Date date);

    @Nullable
    TableItem getByDateBefore(@NotNull Key key, @NotNull Date date);

    @Nullable
    TableItem getNextAfterDate(@NotNull Key key, @NotNull Date date);

    @NotNull
    Collection<TableItem> getAll(@NotNull Key key);

    @NotNull
    Collection<Key> getAllKeys();

    @NotNull
    Map<Key, TableItem> getAllByDate(Date date);

    @NotNull
    Collection<Key> getAllKeysByDate(Date date);

    /**
     * Hands the key-to-item map to the processor instead of returning it as getAllByDate does.
     */
    void processAllByDate(@NotNull Date date, @NotNull ResultProcessor<Map<Key, TableItem>> processor);

    /**
     * dateTo is nullable, so an open-ended range may be passed; the overload below drops the key
     * and spans every key.
     */
    @NotNull
    Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date dateFrom, @Nullable Date dateTo);

    @NotNull
    Collection<TableItem> getAllByIntersection(@NotNull Date dateFrom, @Nullable Date dateTo);

    @NotNull
    Collection<TableItem> getByDateFrom(@NotNull Key key, @NotNull IntervalCriteria<Date> criteria);
}
