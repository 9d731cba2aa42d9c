/*
 * Specialises the employee interval-entry queries to schedule items without adding methods.
 */
package resto.back.employees.dao;

import resto.back.employees.EmployeeScheduleItem;

public interface EmployeeScheduleItemDao extends EmployeeDataDao<EmployeeScheduleItem> {
}
