/*
 * In-memory DAO for employee availability schedules keyed by User; the generic loaded timetable
 * DAO does the work, given the entity class and memory entity manager.
 */
package resto.back.employees.planning.dao;

import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.db.AbstractMemoryEntityManager;
import resto.front.User;

public class LoadedEmployeeAvailabilityScheduleDao extends LoadedTimeTableItemDao<User, EmployeeAvailabilitySchedule> {
    public LoadedEmployeeAvailabilityScheduleDao(AbstractMemoryEntityManager entityManager) {
        super(EmployeeAvailabilitySchedule.class, entityManager);
    }
}
