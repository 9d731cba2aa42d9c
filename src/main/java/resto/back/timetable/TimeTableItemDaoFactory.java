/*
 * Creates a TimeTableItemDao for an item class, given a criteria builder over the item's key.
 */
package resto.back.timetable;

import resto.db.CachedEntity;
import resto.db.hibernate.PropertyCriteriaBuilder;

public interface TimeTableItemDaoFactory {
    <Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> TimeTableItemDao<Key, TableItem> newInstance(Class<TableItem> itemClass, PropertyCriteriaBuilder<Key> propertyCriterionBuilder);
}
