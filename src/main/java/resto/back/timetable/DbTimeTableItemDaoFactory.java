/*
 * Supplies the database-backed item DAO for time tables: each call builds a new DbTimeTableItemDao
 * from the given item class and key criteria builder.
 */
package resto.back.timetable;

import resto.db.CachedEntity;
import resto.db.hibernate.PropertyCriteriaBuilder;

public class DbTimeTableItemDaoFactory implements TimeTableItemDaoFactory {

    @Override
    public <Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> TimeTableItemDao<Key, TableItem> newInstance(Class<TableItem> itemClass, PropertyCriteriaBuilder<Key> propertyCriterionBuilder) {
        return new DbTimeTableItemDao<>(itemClass, propertyCriterionBuilder);
    }
}
