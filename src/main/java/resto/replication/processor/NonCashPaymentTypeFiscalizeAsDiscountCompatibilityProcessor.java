/*
 * When isImportingOnChain holds for the context, overwrites the fiscalize-as-discount flag of an
 * incoming non-cash payment type with the flag of the locally stored type that has the same id, or
 * with false if none is stored. The injected entity manager does the lookup. Other payment types
 * and other contexts pass through unchanged, and every entity is replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

public class NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor extends AbstractDataProcessor<PaymentType> {

    private EntityManager entityManager;

    public NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor(EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentType entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext) && entity instanceof NonCashPaymentType) {
            NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) entity;
            NonCashPaymentType originalPaymentType =
                    entityManager.get(NonCashPaymentType.class, entity.getId());
            if (originalPaymentType != null) {
                nonCashPaymentType.setFiscalizeAsDiscount(originalPaymentType.isFiscalizeAsDiscount());
            } else {
                // A non-cash type not yet in the local store gets false, whatever flag arrived
                // with it.
                nonCashPaymentType.setFiscalizeAsDiscount(false);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor.class.getSimpleName();
    }
}
