/*
 * Database-backed DAO for employee availability schedules keyed by User, reusing the generic
 * timetable DAO with the schedule's EMPLOYEE property as key.
 */
package resto.back.employees.planning.dao;

import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.back.timetable.DbTimeTableItemDao;
import resto.front.User;

public class DbEmployeeAvailabilityScheduleDao extends DbTimeTableItemDao<User, EmployeeAvailabilitySchedule> {
    public DbEmployeeAvailabilityScheduleDao() {
        super(EmployeeAvailabilitySchedule.class, EmployeeAvailabilitySchedule.EMPLOYEE);
    }
}
