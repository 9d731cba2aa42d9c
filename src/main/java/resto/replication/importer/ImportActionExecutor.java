package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Обработчик импорта при репликации: сохраняет (или обновляет уже сохранённые) объекты
 * и удаляет объекты при репликации удаления.
 */
public class ImportActionExecutor extends AbstractDataProcessor<CachedEntity> {
	private static final RestoLogger LOG = RestoLogger.getLogger();
	private static final int MAX_SPAM_COUNT = 20;
	private EntityManager em;

	public ImportActionExecutor(EntityManager entityManager) {
		super(CachedEntity.class);
		this.em = entityManager;
	}

	@Override
	public void beforeEntitySavingOrUpdating(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
		// Only entities already known to the entity manager are counted and logged, and get
		// updating() called before the merge.
		if (em.contains(entity)) {
			LoggingMultiMap<String, CachedEntity> loggingMultiMap = replicationContext.getContextLocal(this,
					context -> new LoggingMultiMap<String, CachedEntity>());
			// The map lives in the replication context per processor, so counts are per run and
			// per class; put returns the running count for the class.
			int count = loggingMultiMap.put(entity.getClass().getSimpleName(), entity);
			
			// на уровне debug пишем только первые MAX_SPAM_COUNT объектов каждого класса, остальные - на уровне trace
			final RestoLoggerForLevel loggerForLevel = count <= MAX_SPAM_COUNT ? LOG.debug : LOG.trace;
			loggerForLevel.format("Updating already saved entity (only %d shown for each class): %s", MAX_SPAM_COUNT, entity); //$NON-NLS$
			entity.updating();
		}
		entity.mergeSaveOrUpdate();
	}

	@Override
	public boolean beforeEntityDeletion(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
		if (!EditionManager.getInstance().current().isChain()) {
			// для основного сервиса отменяем последствия операции
			entity.setCreateDeletedEntityEnabled(false);
		}

		// Entities not present locally are not deleted, yet true still lets deletion proceed.
		if(em.contains(entity)) {
			entity.delete();
		}
		return true;
	}
}
