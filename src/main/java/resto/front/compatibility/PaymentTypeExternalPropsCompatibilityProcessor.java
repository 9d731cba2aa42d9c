/*
 * Hooks the step just before a PaymentType is saved or updated. It replaces two incoming fields,
 * the external-creation flag and the code, with local values. The incoming values of both fields
 * are always discarded.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class PaymentTypeExternalPropsCompatibilityProcessor extends AbstractDataProcessor<PaymentType> {
    
    /**
     * Used only to read the saved copy of the incoming payment type by its id.
     */
    private final EntityManager entityManager;
  
    public PaymentTypeExternalPropsCompatibilityProcessor(EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }
    
    @Override
    public void beforeEntitySavingOrUpdating(@NotNull PaymentType incomingPaymentType, ReplicationContext replicationContext) {
        // The base handling runs first, so the two fields set below are the final values before
        // saving.
        super.beforeEntitySavingOrUpdating(incomingPaymentType, replicationContext);
        
        PaymentType originalPaymentType = entityManager.get(PaymentType.class, incomingPaymentType.getId());
        
        // Example: a new payment type arriving with a code and the flag true is saved with a null
        // code and the flag false.
        if(originalPaymentType == null) {
            incomingPaymentType.setCanBeCreatedExternallyFromBiz(false);
            incomingPaymentType.setCode(null);
        } else {
            incomingPaymentType.setCanBeCreatedExternallyFromBiz(originalPaymentType.isCanBeCreatedExternallyFromBiz());
            incomingPaymentType.setCode(originalPaymentType.getCode());
        }
    }
    
    @Override
    public String getChangeId() {
        return "PaymentTypeExternalPropsCompatibilityProcessor";
    }

}
