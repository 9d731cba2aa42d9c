package resto.back.timetable;

import java.util.Collection;
import java.util.Date;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.hibernate.Property;
import resto.utils.Exceptions;

/**
 * Таблица времени с оптимизированным обновлением
 */
public abstract class OptimizedTimeTable<Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> extends TimeTable<Key, TableItem> {

    /**
     * Only subclasses can be built, and each must supply computeUpdate.
     */
    protected OptimizedTimeTable(Class<TableItem> itemClass, Property<Key> keyProperty, TimeTableItemDaoFactory itemDaoFactory) {
        super(itemClass, keyProperty, itemDaoFactory);
    }

    /**
     * Recalculation runs before the save. A null newItem skips the save, but the table may still
     * be recalculated when computeNeeded is set.
     */
    @Override
    protected void saveItemAndCompute(Key key, Date dateFrom, Date dateTo, TableItem newItem, TableItem oldItem, boolean computeNeeded) {
        if (computeNeeded) {
            computeUpdate(key, dateFrom, dateTo, newItem, oldItem);
        }
        if (newItem != null) {
            RestoServiceLocator
                    .get(EntityManager.class)
                    .mergeSaveOrUpdate(newItem);
        }
    }

    /**
     * Always throws, whatever the arguments. Optimized tables do not support bulk replacement.
     */
    @Override
    public void replaceItems(Key key, Date dateFrom, Collection<TableItem> itemsToInsert) {
        throw Exceptions.illegalArgument("Calling OptimizedTimeTable.replaceItems(%s, %s, %s) is not allowed", key, dateFrom, itemsToInsert);
    }

    /**
     * Пересчитывает таблицу при изменении записи
     *
     * @param key
     *            ключ
     * @param dateFrom
     *            дата начала действия
     * @param dateTo
     *            дата окончания действия
     * @param newItem
     *            новая запись
     * @param oldItem
     *            запись до update или null, если вставка новой записи
     */
    protected abstract void computeUpdate(Key key, Date dateFrom, Date dateTo, TableItem newItem, TableItem oldItem);


}
