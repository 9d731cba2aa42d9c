/*
 * Builds counteragent transactions from a type and an optional schedule item or attendance entry,
 * and passes them to CounteragentTransactionProcessor.process. It also compares the text of
 * getCriterion, so both the per-entity decision and the export filter are checked against the same
 * three conditions.
 */
package resto.replication.processor;

import static org.junit.Assert.*;

import org.junit.Test;

import resto.back.accounting.TransactionType;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;

/** Репликация транзакций сотрудников: привязанные к смене или явке и TARIFF_PERCENT не передаются. */
public class CounteragentTransactionProcessorTest {

    /**
     * Each flag attaches an empty schedule item or attendance entry, and the second argument of
     * process is passed as null.
     */
    private static EntityReplicationAction process(TransactionType type, boolean scheduled, boolean attended) {
        CounteragentTransaction transaction = new CounteragentTransaction() { };
        transaction.setType(type);
        transaction.setScheduleItem(scheduled ? new EmployeeScheduleItem() { } : null);
        transaction.setAttendanceEntry(attended ? new EmployeeAttendanceEntry() { } : null);
        return new CounteragentTransactionProcessor().process(transaction, null);
    }

    @Test
    public void replicatesOnlyUnboundNotTariffPercent() {
        // CASH with nothing attached is the only case here that replicates; any attachment or
        // TARIFF_PERCENT stops it.
        assertEquals(EntityReplicationAction.REPLICATE, process(TransactionType.CASH, false, false));
        assertEquals(EntityReplicationAction.NOT_REPLICATE, process(TransactionType.CASH, true, false));
        assertEquals(EntityReplicationAction.NOT_REPLICATE, process(TransactionType.CASH, false, true));
        assertEquals(EntityReplicationAction.NOT_REPLICATE, process(TransactionType.TARIFF_PERCENT, false, false));
    }

    @Test
    public void exportQuerySkipsBoundAndTariffPercent() {
        // String.valueOf makes the criterion comparable as text, so the expected string must match
        // its text exactly, including spaces and parentheses.
        assertEquals("(scheduleItem.id is null and attendanceEntry.id is null and type<>TARIFF_PERCENT)",
                String.valueOf(new CounteragentTransactionProcessor().getCriterion(CounteragentTransaction.class, null)));
    }
}
