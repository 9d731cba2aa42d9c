/*
 * Supplies the TimeTable base with the Payroll class, the Payroll.DEPARTMENT field and the given
 * DAO factory, keyed by department.
 */
package resto.back.employees.payroll;

import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.chain.corporation.DepartmentEntity;

public class PayrollTable extends TimeTable<DepartmentEntity, Payroll> {
    protected PayrollTable(TimeTableItemDaoFactory daoFactory) {
        super(Payroll.class, Payroll.DEPARTMENT, daoFactory);
    }
}
