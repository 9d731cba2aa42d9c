/*
 * Hooks into the replication of attendance entries. Before saving, the entry's salary department
 * is restored, and the entry is then merged or saved depending on whether its id is already
 * stored. Before deletion, the payroll processing of the entry is undone.
 */
package resto.replication.importer;

import static java.lang.String.format;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.payroll.PayrollCalculation;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.log4j.RestoLogger;

public class EmployeeAttendanceEntryProcessor extends AbstractDataProcessor<EmployeeAttendanceEntry> {
	private final static RestoLogger LOG = RestoLogger.getLogger();
	final private PayrollCalculation payrollCalculationService;
	final private EntityManager em;

	public EmployeeAttendanceEntryProcessor(PayrollCalculation payrollCalculationService, EntityManager entityManager) {
		super(EmployeeAttendanceEntry.class);
		this.payrollCalculationService = payrollCalculationService;
		this.em = entityManager;
	}

	@Override
	public void beforeEntitySavingOrUpdating(@NotNull EmployeeAttendanceEntry attendanceEntry, ReplicationContext replicationContext) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(format("beforeEntitySavingOrUpdating(%s)", attendanceEntry)); // $NON-NLS$
		}
		// This runs before the lookup and the write, so whatever it sets on the entry is included
		// in the merge or save below.
		EmployeeHelper.restoreSalaryDepartment(attendanceEntry);

		// The lookup is by id only, and the found instance is used just to choose between merge
		// and save.
		EmployeeAttendanceEntry oldValue = em.get(EmployeeAttendanceEntry.class, attendanceEntry.getId());
		if (oldValue != null) {
			// объект с таким Id присутствует --
			// поэтому заменяем (хотя так быть не должно - но на всякий случай)
			em.merge(attendanceEntry);
		} else {
			em.save(attendanceEntry);
		}
	}

	@Override
	public boolean beforeEntityDeletion(@NotNull EmployeeAttendanceEntry entity, ReplicationContext replicationContext) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(format("beforeEntityDeletion(%s)", entity)); // $NON-NLS$
		}
		// The undo takes the current moment as its date argument, and the method returns true in
		// every case.
		payrollCalculationService.undoProcessAttendanceEntry(entity, new Date(), true);
		return true;
	}
}
