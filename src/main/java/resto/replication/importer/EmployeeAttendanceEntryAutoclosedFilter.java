/*
 * Filters imported attendance entries. An auto-closed entry is dropped when its start date is
 * before the entity manager's period start, inside its salary department's closed period, or
 * outside that department's server period; every other entry is passed on.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Ignoring auto-closed attendance for dates with closed period after sync created them.
 *
 */
public class EmployeeAttendanceEntryAutoclosedFilter extends AbstractDataProcessor<EmployeeAttendanceEntry> { // $Codepro Suppress
    private final EntityManager em;

    protected EmployeeAttendanceEntryAutoclosedFilter(EntityManager em) {
        super(EmployeeAttendanceEntry.class);
        this.em = em;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EmployeeAttendanceEntry attendance, ReplicationContext ctx) {
        // Outside an import, or for an entry that is not auto-closed, the entry is always
        // replicated.
        if(isImporting(ctx) && attendance.isAutoClosed()) { // $Codepro Suppress
            // All three checks test the same date, getDateFrom, and any single one of them is
            // enough to skip the entry.
            if (em.getPeriodStartDate().after(attendance.getDateFrom()) || // $Codepro Suppress
                    attendance.getSalaryDepartment().isDateInClosedPeriod(attendance.getDateFrom()) ||
                    !attendance.getSalaryDepartment().isInServerPeriod(attendance.getDateFrom())) { // $Codepro Suppress
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
