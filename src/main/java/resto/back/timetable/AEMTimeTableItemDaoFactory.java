/*
 * Factory that gives every new AEMTimeTableItemDao the same AbstractMemoryEntityManager received
 * at construction. It is registered for both the AEM and NOT_AEM contexts, so this implementation
 * serves both.
 */
package resto.back.timetable;

import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.hibernate.PropertyCriteriaBuilder;

@ServiceContext({RestoContexts.AEM, RestoContexts.NOT_AEM})
public class AEMTimeTableItemDaoFactory implements TimeTableItemDaoFactory {

    private final AbstractMemoryEntityManager entityManager;

    public AEMTimeTableItemDaoFactory(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public <Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> TimeTableItemDao<Key, TableItem> newInstance(
            Class<TableItem> itemClass, PropertyCriteriaBuilder<Key> propertyCriterionBuilder) {
        return new AEMTimeTableItemDao<Key, TableItem>(itemClass, entityManager, propertyCriterionBuilder);
    }
}
