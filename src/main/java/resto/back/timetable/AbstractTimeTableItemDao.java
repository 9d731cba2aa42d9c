/*
 * Base DAO adding getStrict on top of the subclass's get: it returns the found item, or throws an
 * illegal-state exception naming the id when get returns null.
 */
package resto.back.timetable;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.utils.Exceptions;

public abstract class AbstractTimeTableItemDao<Key, TableItem extends KeyedTimeTableItem<Key>>
        implements TimeTableItemDao<Key, TableItem> {

    @Override
    @NotNull
    public TableItem getStrict(@NotNull Guid id) {
        TableItem item = get(id);
        if (item == null) {
            throw Exceptions.illegalState("Item with given id not found: ", id);
        }
        return item;
    }

}
