/*
 * Holds state for one recalculation run. It keeps the list of transactions created during the run
 * and the set of strategy and settings pairs already processed, so a pair can be checked before it
 * is run again. It can also hold the attendance whose transactions are being removed. The list and
 * set are returned directly and are mutable.
 */
package resto.back.employees.payroll.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.utils.Pair;

public class PayrollStrategyRecomputationContext {

    private final List<AccountingTransaction> createdTransactions = new ArrayList<>();

    /**
     * Membership relies on Pair's equals and hashCode, so a strategy counts as processed only
     * together with the same settings.
     */
    private final Set<Pair<PayrollStrategy, PayrollCalculationInfo>> processedStrategies = new HashSet<>();

    /**
     * {@link EmployeeAttendanceEntry}, у которого удаляются транзакции.
     */
    @Nullable
    private final EmployeeAttendanceEntry attendanceBeingUnprocessed;

    /**
     * Used when the run is not removing any attendance's transactions;
     * getAttendanceBeingUnprocessed then returns null.
     */
    public PayrollStrategyRecomputationContext() {
        this.attendanceBeingUnprocessed = null;
    }

    public PayrollStrategyRecomputationContext(EmployeeAttendanceEntry attendanceBeingUnprocessed) {
        this.attendanceBeingUnprocessed = attendanceBeingUnprocessed;
    }

    public void addCreatedTransaction(AccountingTransaction transaction) {
        this.createdTransactions.add(transaction);
    }

    /**
     * Returns the live list, so callers see transactions added later in the run.
     */
    public List<AccountingTransaction> getCreatedTransactions() {
        return createdTransactions;
    }

    public Set<Pair<PayrollStrategy, PayrollCalculationInfo>> getProcessedStrategies() {
        return processedStrategies;
    }

    public void addProcessedStrategy(Pair<PayrollStrategy, PayrollCalculationInfo>  payrollStrategy) {
        processedStrategies.add(payrollStrategy);
    }

    public boolean hasStrategyBeenProcessed(final Pair<PayrollStrategy, PayrollCalculationInfo> strategy) {
        return processedStrategies.contains(strategy);
    }

    @Nullable
    public EmployeeAttendanceEntry getAttendanceBeingUnprocessed() {
        return attendanceBeingUnprocessed;
    }
}
