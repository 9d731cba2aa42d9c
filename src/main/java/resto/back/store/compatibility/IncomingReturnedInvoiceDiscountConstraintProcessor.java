/*
 * During export on a chain, withholds payment-type discount constraints whose payment type's
 * document processor is an IncomingReturnedInvoiceProcessor from the front package; every other
 * constraint replicates. It returns the same change id as
 * IncomingReturnedInvoicePaymentTypeProcessor.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.config.PaymentTypeDiscountConstraint;
import resto.front.processing.DocumentProcessor;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
public class IncomingReturnedInvoiceDiscountConstraintProcessor extends AbstractDataProcessor<PaymentTypeDiscountConstraint> {

    protected IncomingReturnedInvoiceDiscountConstraintProcessor() {
        super(PaymentTypeDiscountConstraint.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentTypeDiscountConstraint constraint,
                                                          ReplicationContext cxt) {
        // Outside chain export, each constraint replicates as is, and the payment type is not
        // looked at.
        if (!isExportingOnChain(cxt))
            return EntityReplicationAction.REPLICATE;

        DocumentProcessor<?, ?, ?, ?> processor = constraint.getPaymentType().getDocumentProcessor();
        // Only the front-package processor class matters here, not the same-named class in this
        // package.
        boolean notDeliverable = processor instanceof resto.front.processing.IncomingReturnedInvoiceProcessor;
        return notDeliverable ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
    }

    // IncomingReturnedInvoicePaymentTypeProcessor.getChangeId()
    @Override
    public String getChangeId() {
        // Same literal as IncomingReturnedInvoicePaymentTypeProcessor.CHANGE_ID; usageCount = 2 on
        // both classes counts this sharing.
        return "IncomingReturnedInvoicePaymentTypeProcessor";
    }
}
