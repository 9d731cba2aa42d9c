/*
 * Supplies scheduled tasks to SchedulerService from the cached entities held by an
 * AsyncEntityManager, without building a database query.
 */
package resto.config.scheduler;

import java.util.Collection;

import resto.db.AsyncEntityManager;

public class AemScheduleDao implements ScheduleDao {

    private final AsyncEntityManager entityManager;

    public AemScheduleDao( AsyncEntityManager entityManager ) {
        this.entityManager = entityManager;
    }

    @Override
    public Collection<ScheduledTaskEntity> getAll() {
        return getAll(ScheduledTaskEntity.class);
    }

    @Override
    public <T extends ScheduledTaskEntity> Collection<T> getAll(Class<T> cls) {
        // Results come straight from getAllCached, so every call reads the cache and never queries
        // the database here.
        return entityManager.getAllCached(cls);
    }

}
