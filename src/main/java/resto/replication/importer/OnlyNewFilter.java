package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.ClassDescription;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationState;
import resto.replication.SourceTargetPair;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Обработчик для отсеивания уже существующих объектов при импорте: такие объекты не реплицируются,
 * если конфигурация репликации для их класса разрешает только добавление новых объектов,
 * а также при первой репликации из источника на чейне, если включена соответствующая настройка.
 */
public class OnlyNewFilter extends AbstractDataProcessor<CachedEntity> {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	public OnlyNewFilter() {
		super(CachedEntity.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
		// Only entities that already exist locally can be skipped; new ones are always replicated.
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		if (em.get(entity.getClass(), entity.getId()) != null) {
			ClassDescription classDescription = replicationContext.getReplicationConfig().getDescriptionForClass(entity.getClass());
			// Classes configured as only-new never overwrite existing local objects.
			if (classDescription.isOnlyNew()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Skipping object, already exists: " + entity); // $NON-NLS$
				}
				return EntityReplicationAction.NOT_REPLICATE;
			} else {
				// при первой репликации из источника уже существующие объекты не обновляем
				SourceTargetPair sourceTargetPair = replicationContext.getSourceTargetPair();
				// Skipping on first import applies only when the property is on and the import
				// runs on a chain.
				if (RestoServiceLocator.get(RestoProperties.class).isIgnoreUpdatedEntitiesOnFirstImportInChain() && isImportingOnChain(replicationContext)) {
					ReplicationState replicationState = em.getSingleton(ReplicationState.class);
					long lastRevision = replicationState.getLastRevision(sourceTargetPair);

					// A negative last revision for this source and target pair means nothing has
					// been replicated from the source yet, so this counts as the first
					// replication.
					if (lastRevision < 0) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("Skipping object on first replication from %s, already exists: %s", sourceTargetPair.getSource(),
									entity));
						}
						return EntityReplicationAction.NOT_REPLICATE;
					}
				}

			}
		}
		return EntityReplicationAction.REPLICATE;
	}

}
