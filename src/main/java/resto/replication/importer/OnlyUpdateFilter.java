package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.ClassDescription;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Обработчик для отсеивания даных из слива при импорте данных данных из элемента: если объект не существует, а конфигурация репликации для класса этого объекта такова,
 * что объект этого класса возможен только при редактировании, то эта сущность не реплицируется.
 */
public class OnlyUpdateFilter extends AbstractDataProcessor<CachedEntity> {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	public OnlyUpdateFilter() {
		super(CachedEntity.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		// Only entities missing locally are checked; existing ones always pass this filter.
		if (em.get(entity.getClass(), entity.getId()) == null) {
			ClassDescription classDescription = replicationContext.getReplicationConfig().getDescriptionForClass(entity.getClass());
			// For classes configured as only-update, unknown objects are dropped so that import
			// cannot create them.
			if (classDescription.isOnlyUpdate()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Skipping unknown object (only update allowed): " + entity); // $NON-NLS$
				}
				return EntityReplicationAction.NOT_REPLICATE;
			}
		}
		return EntityReplicationAction.REPLICATE;
	}
	
}
