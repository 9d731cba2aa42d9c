/*
 * Keeps replication job schedules in step with ReplicationConfig changes on non-chain servers by
 * registering an entity listener when the component initializes.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.EmptyObjectEventListener;
import resto.db.EntityManager;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationScheduleCreator;
import resto.replication.ServerInstance;

public class ReplicationConfigComponent implements ServerComponent {
	@NotNull private final EntityManager entityManager;

	@NotNull private final ReplicationScheduleCreator scheduleCreator;

	public ReplicationConfigComponent(@NotNull ReplicationScheduleCreator scheduleCreator, @NotNull EntityManager entityManager) {
		this.scheduleCreator = scheduleCreator;
		this.entityManager = entityManager;
	}

	@Override
	public void initialize() {
		// Chain servers register no listener, so config changes there never touch schedules.
		if(ServerInstance.isChain())
			return;

		entityManager.addListener(ReplicationConfig.class, new EmptyObjectEventListener<ReplicationConfig>() {

			@Override
			public void onCreated(ReplicationConfig entity) {
				// Creation and update share one path: schedule tasks are recreated if needed for
				// the local server's RMS department, which is read again at each event.
				scheduleCreator.recreateScheduleTasksIfNeeded(entity, entityManager.getSingleton(ServerInstance.class).getRmsDepartment());
			}

			@Override
			public void onUpdated(ReplicationConfig entity) {
				scheduleCreator.recreateScheduleTasksIfNeeded(entity, entityManager.getSingleton(ServerInstance.class).getRmsDepartment());
			}

			@Override
			public void onDeleted(ReplicationConfig entity) {
				// Deleting a config unschedules all of its jobs rather than recreating anything.
				scheduleCreator.unscheduleAllJobs(entity);
			}
		});
	}
}
