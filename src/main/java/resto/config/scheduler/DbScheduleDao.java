/*
 * Supplies scheduled tasks by running a typed criteria query for the requested class on each call.
 */
package resto.config.scheduler;

import java.util.Collection;

import resto.db.hibernate.TypedCriteria;

public class DbScheduleDao implements ScheduleDao {

    @Override
    public Collection<ScheduledTaskEntity> getAll() {
        return getAll(ScheduledTaskEntity.class);
    }

    @Override
    public <T extends ScheduledTaskEntity> Collection<T> getAll(Class<T> cls) {
        return TypedCriteria.forClass(cls).list();
    }

}
