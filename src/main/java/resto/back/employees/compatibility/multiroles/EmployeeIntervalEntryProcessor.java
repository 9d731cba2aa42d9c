package resto.back.employees.compatibility.multiroles;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.PaymentTable;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Fills in the role of imported interval entries from payment strategies or, failing that, from
 * the employee.
 */
public class EmployeeIntervalEntryProcessor extends AbstractDataProcessor<EmployeeIntervalEntry> {
    @NotNull
    private final EntityManager entityManager;
    @NotNull
    private final PaymentTable paymentTable;

    public EmployeeIntervalEntryProcessor(
            @NotNull EntityManager entityManager,
            @NotNull PaymentTable paymentTable) {
        super(EmployeeIntervalEntry.class);
        this.paymentTable = paymentTable;
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EmployeeIntervalEntry entity, ReplicationContext replicationContext) {

        // Running outside chain import is treated as a misconfiguration and fails at once.
        if(!isImportingOnChain(replicationContext)) {
            throw RestoException.format("This processor is supposed to run only when importing on Chain.");
        }

        //если еще не существует в базе, то берем актуальный эталон
        //если существует в базе, и эталон не изменился, то ничего не делаем
        //если существует в базе, и эталон изменился, то нельзя реплицировать
        EmployeeIntervalEntry originalEntity = entityManager.get(EmployeeIntervalEntry.class, entity.getId());
        final Role roleByPaymentStrategy =
                paymentTable.getEffectiveMainRole(entity.getEmployee(), entity.getDateFrom());
        // Only an entry already stored whose role differs from the role the payment table gives is
        // skipped; a new entry or a missing strategy role still goes on.
        if(roleByPaymentStrategy != null && originalEntity != null &&
                !roleByPaymentStrategy.equals(originalEntity.getRole())) {
            //значит, роль существует в оригинальном объекте, не была изменена, но при этом поступила новая,
            //в порядке исключения можно не реплицировать
            return EntityReplicationAction.NOT_REPLICATE;
        }
        // An incoming role is never overwritten; only a missing one is filled in.
        if (entity.getRole() == null) {
            if (roleByPaymentStrategy != null) {
                entity.setRole(roleByPaymentStrategy);
            } else {
                entity.setRole(getMainRoleFromUser(entity.getEmployee(), entity.getDateFrom()));
            }
        }
        return super.processReplicatable(entity, replicationContext);
    }

    @Nullable
    private Role getMainRoleFromUser(@NotNull User employee, @NotNull Date date) {
        // Если date не раньше текущего момента, тогда роль равна employee.getMainRole(), иначе роли нет
        final Date today = new Date();
        // Compares to the millisecond, so a date earlier today counts as past and gets no role.
        if (!(today.equals(date) || date.after(today))) {
            return null;
        }
        return employee.getMainRole();
    }

    @Override
    public String getChangeId() {
        return "EmployeeIntervalEntryProcessor";
    }
}
