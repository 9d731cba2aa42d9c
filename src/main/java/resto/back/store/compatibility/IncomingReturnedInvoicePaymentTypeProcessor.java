/*
 * Decides, per configurable payment type, whether it replicates: during chain export, types whose
 * document processor is the front-package IncomingReturnedInvoiceProcessor are kept back. It
 * mirrors the discount-constraint processor and shares its change id.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.payment.ConfigurablePaymentType;
import resto.front.processing.DocumentProcessor;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * The change id below is used by two processors, this one and the discount-constraint one.
 */
@MultipleChangeIdUsage(usageCount = 2)
public class IncomingReturnedInvoicePaymentTypeProcessor extends AbstractDataProcessor<ConfigurablePaymentType> {

    protected IncomingReturnedInvoicePaymentTypeProcessor() {
        super(ConfigurablePaymentType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ConfigurablePaymentType paymentType,
                                                          ReplicationContext cxt) {
        // The check runs only on chain export; every other direction replicates unchanged.
        if (!isExportingOnChain(cxt))
            return EntityReplicationAction.REPLICATE;

        DocumentProcessor<?, ?, ?, ?> processor = paymentType.getDocumentProcessor();
        // An instanceof test is false for a null processor, so such payment types replicate.
        boolean notDeliverable = processor instanceof resto.front.processing.IncomingReturnedInvoiceProcessor;
        return notDeliverable ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
    }

    /**
     * Public, and equal to the literal returned by the discount-constraint processor.
     */
    public static final String CHANGE_ID = "IncomingReturnedInvoicePaymentTypeProcessor";

    // IncomingReturnedInvoiceDiscountConstraintProcessor.getChangeId()
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
