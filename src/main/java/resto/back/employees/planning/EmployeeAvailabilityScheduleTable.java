/*
 * A TimeTable of EmployeeAvailabilitySchedule items keyed by User, built over the given item DAO
 * and adding no behaviour of its own.
 */
package resto.back.employees.planning;

import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDao;
import resto.front.User;

public class EmployeeAvailabilityScheduleTable
        extends TimeTable<User, EmployeeAvailabilitySchedule> {
    
    public EmployeeAvailabilityScheduleTable(TimeTableItemDao<User, EmployeeAvailabilitySchedule> itemDao) {
        super(itemDao);
    }
}
