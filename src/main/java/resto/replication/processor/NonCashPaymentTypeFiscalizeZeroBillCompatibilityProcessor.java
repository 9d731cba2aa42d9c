/*
 * When isImportingOnChain holds, replaces the fiscalize-zero-bill flag of an incoming non-cash
 * payment type with the flag of the locally stored type that has the same id, or with false if
 * none exists. The entity manager is fetched from the service locator on each call rather than
 * injected. Every entity is replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

public class NonCashPaymentTypeFiscalizeZeroBillCompatibilityProcessor extends AbstractDataProcessor<PaymentType> {

    public NonCashPaymentTypeFiscalizeZeroBillCompatibilityProcessor() {
        super(PaymentType.class);
    }
    protected EntityReplicationAction processReplicatable(@NotNull PaymentType entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext) && entity instanceof NonCashPaymentType) {
            NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) entity;
            NonCashPaymentType originalPaymentType = RestoServiceLocator.get(EntityManager.class).get(NonCashPaymentType.class, entity.getId());
            if (originalPaymentType != null) {
                nonCashPaymentType.setFiscalizeZeroBill(originalPaymentType.isFiscalizeZeroBill());
            } else {
                // A type missing from the local store gets false, so while importing on a chain
                // the incoming value is never kept.
                nonCashPaymentType.setFiscalizeZeroBill(false);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return NonCashPaymentTypeFiscalizeZeroBillCompatibilityProcessor.class.getSimpleName();
    }
}
