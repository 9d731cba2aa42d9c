/*
 * Looks up stored scheduled tasks: all of them, or one subclass.
 */
package resto.config.scheduler;

import java.util.Collection;

public interface ScheduleDao {

    Collection<ScheduledTaskEntity> getAll();

    <T extends ScheduledTaskEntity> Collection<T> getAll(Class<T> cls);
}
