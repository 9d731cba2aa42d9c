/*
 * When isImportingOnChain holds and the incoming payment type prints cheques, resets its payment
 * method to the method of the locally stored type that has the same id. If no type is stored under
 * that id, it uses the type's own default. Types that do not print cheques keep the incoming
 * method, and every entity is replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

public class PaymentMethodCompatibilityProcessor extends AbstractDataProcessor<PaymentType> {

    public static final String CHANGE_ID = "PaymentMethodCompatibilityProcessor";
    private EntityManager entityManager;

    public PaymentMethodCompatibilityProcessor(EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentType entity, ReplicationContext replicationContext) {
        // The lookup uses the base PaymentType class, so it matches any subtype stored under that
        // id.
        if (isImportingOnChain(replicationContext) && entity.isPrintCheque()) {
            PaymentType originalPaymentType = entityManager.get(PaymentType.class, entity.getId());
            if (originalPaymentType != null) {
                //ставим тот же paymentMethod, что на сеньоре
                entity.setPaymentMethod(originalPaymentType.getPaymentMethod());
            } else {
                //в остальных случаях ставим дефолт
                entity.setPaymentMethod(entity.getDefaultPaymentMethod());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
