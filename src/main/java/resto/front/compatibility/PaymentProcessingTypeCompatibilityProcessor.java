/*
 * Hooks the step just before a PaymentType is saved or updated. It makes the stored processing
 * type win over the incoming one. The incoming processing type is always discarded, and only the
 * local database state decides the value.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.payment.PaymentProcessingType;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class PaymentProcessingTypeCompatibilityProcessor extends AbstractDataProcessor<PaymentType> {
    
    /**
     * Used only to read the saved copy of the incoming payment type by its id.
     */
    private final EntityManager entityManager;
  
    public PaymentProcessingTypeCompatibilityProcessor(EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }
    
    @Override
    public void beforeEntitySavingOrUpdating(@NotNull PaymentType incomingPaymentType, ReplicationContext replicationContext) {
        // The base handling runs first, so the processing type set below is the final value before
        // saving.
        super.beforeEntitySavingOrUpdating(incomingPaymentType, replicationContext);
        
        PaymentType originalPaymentType = entityManager.get(PaymentType.class, incomingPaymentType.getId());
        
        // A payment type not yet stored locally always gets INTERNAL. An existing one keeps its
        // stored processing type.
        if (originalPaymentType == null) {
            incomingPaymentType.setPaymentProcessingType(PaymentProcessingType.INTERNAL);
        } else {
            incomingPaymentType.setPaymentProcessingType(originalPaymentType.getPaymentProcessingType());
        }
    }
    
    @Override
    public String getChangeId() {
        return "PaymentProcessingTypeCompatibilityProcessor";
    }
}
