/*
 * Replicates scheduled payments by writing each one straight into the table that matches its
 * payment type, and reports every payment as one to replicate. Department filtering reads the
 * single department held on the payment.
 */
package resto.replication.processor;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.ScheduledIncoming;
import resto.back.payments.schedule.ScheduledIncomingTable;
import resto.back.payments.schedule.ScheduledPayment;
import resto.back.payments.schedule.ScheduledPaymentTable;
import resto.back.payments.schedule.ScheduledPaymentType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.replication.ReplicationContext;

public class ScheduledPaymentProcessor extends AbstractDepartmentableFilter<AbstractScheduledPayment> {

    protected ScheduledPaymentProcessor() {
        super(AbstractScheduledPayment.class);
    }

    protected ScheduledPaymentProcessor(@NotNull Class<AbstractScheduledPayment> processingClass) {
        super(processingClass);
    }

    @Override
    @Nullable
    public Collection<? extends DepartmentEntity> getDepartments(AbstractScheduledPayment entity) {
        // Collections.singleton accepts null, so a payment without a department yields a
        // one-element collection holding null rather than an empty one.
        return Collections.singleton(entity.getDepartment());
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull AbstractScheduledPayment payment, ReplicationContext ctx) {
        final ScheduledPaymentType paymentType = payment.getPaymentType();

        // Any type other than SCHEDULED_OUTGOING_PAYMENT, null included, takes the incoming
        // branch; each cast expects the payment's type field to match its concrete class, or a
        // ClassCastException is thrown.
        if (paymentType == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT) {
            final ScheduledPaymentTable table = RestoServiceLocator.get(ScheduledPaymentTable.class);
            table.insertOrUpdateItem(((ScheduledPayment) payment), true);
        } else {
            final ScheduledIncomingTable table = RestoServiceLocator.get(ScheduledIncomingTable.class);
            table.insertOrUpdateItem(((ScheduledIncoming) payment), true);
        }

        // The result ignores the context, and the base class's processReplicatable is not called
        // here.
        return EntityReplicationAction.REPLICATE;
    }
}
