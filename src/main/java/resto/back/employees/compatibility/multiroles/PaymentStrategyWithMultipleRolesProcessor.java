/*
 * Controls replication of payment strategies around multiple roles. A strategy is replicatable
 * only while every strategy of its employee has an empty specification item list. On import to the
 * chain, a strategy without a main role takes the employee's main role. The employee's schedule
 * items and attendance entries selected by the strategy's date range are then re-saved with that
 * role. A strategy that already has a main role is only logged, and the base saving logic runs
 * afterwards unless an exception was thrown.
 */
package resto.back.employees.compatibility.multiroles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.dao.EmployeeDataDao;
import resto.back.employees.dao.LoadedAttendanceEntries;
import resto.back.employees.dao.LoadedScheduleItems;
import resto.core.RestoServiceLocator;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.log4j.RestoLogger;

public class PaymentStrategyWithMultipleRolesProcessor extends AbstractDataProcessor<PaymentStrategy> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Holds all payment strategies per employee; isReplicatable and the import path both depend on
     * it.
     */
    private final PaymentTable paymentTable;

    protected PaymentStrategyWithMultipleRolesProcessor(@NotNull PaymentTable paymentTable) {
        super(PaymentStrategy.class);
        this.paymentTable = paymentTable;
    }

    @Override
    public String getChangeId() {
        return "PaymentStrategyWithMultipleRolesProcessor";
    }

    @Override
    public boolean isReplicatable(@NotNull PaymentStrategy entity) {

        // allMatch returns true on an empty stream, so an employee with no strategies in the table
        // counts as replicatable.
        return paymentTable.getAll(entity.getEmployee()).stream()
            .allMatch(
                ps -> ps.getSpecification().getItems().isEmpty());
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull PaymentStrategy entity, ReplicationContext replicationContext) {

        if (isImportingOnChain(replicationContext)) {

            if (entity.getSpecification().getMainRole() == null) {

                final User employee = entity.getEmployee();
                final Role role = employee.getMainRole();
                // An employee without a main role stops the import with an exception before the
                // specification or any entry is changed.
                if (role == null) {
                    throw RestoException.format(
                            "The main role is not specified for employee %s.",
                            employee);
                }
                entity.getSpecification().setMainRole(role);

                final List<EmployeeDataDao<?>> daos = new ArrayList<>(2);
                daos.add(RestoServiceLocator.get(LoadedScheduleItems.class));
                daos.add(RestoServiceLocator.get(LoadedAttendanceEntries.class));
                // Both DAOs are treated alike: each yields the employee's entries chosen by the
                // strategy's dateFrom and dateTo, copied into a new list before the loop saves
                // them.
                for (EmployeeDataDao<?> dao : daos) {
                    //noinspection unchecked
                    final Collection<? extends EmployeeIntervalEntry> entries =
                            new ArrayList<>(
                                    dao.getAllByDateFrom(
                                            employee,
                                            new IntervalCriteria(
                                                    entity.getDateFrom(), false, entity.getDateTo(), true)));
                    // Each selected entry receives the strategy's main role and is persisted
                    // through mergeSaveOrUpdate.
                    for (EmployeeIntervalEntry entry : entries) {
                        entry.setRole(role);
                        entry.mergeSaveOrUpdate();
                    }
                }
            } else {
                LOG.warn.format(
                        "A payment strategy has been received from an old RMS that somehow has the main role set in its specification: %s",
                        entity);
            }
        }

        // The base step runs on every path except the thrown exception, including when nothing was
        // changed.
        super.beforeEntitySavingOrUpdating(entity, replicationContext);
    }
}
