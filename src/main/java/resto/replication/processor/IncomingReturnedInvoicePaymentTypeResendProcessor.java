/*
 * Acts only on the payment type whose id is
 * PredefinedGuids.PAYMENT_TYPE_INCOMING_RETURNED_INVOICE, and replicates every payment type.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.payment.ConfigurablePaymentType;
import resto.replication.ReplicationContext;
import resto.utils.DateUtils;

/**
 * Обработчик предопределённого типа оплаты входящей возвратной накладной: при экспорте с РМС запрашивает
 * повторную репликацию, при импорте на цепочку обновляет ревизию существующего типа оплаты, если даты создания различаются
 */
public class IncomingReturnedInvoicePaymentTypeResendProcessor extends AbstractDataProcessor<ConfigurablePaymentType> {
    protected IncomingReturnedInvoicePaymentTypeResendProcessor() {
        super(ConfigurablePaymentType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ConfigurablePaymentType paymentType,
                                                          ReplicationContext ctx) {
        // The stored copy is looked up by this predefined id, not by the incoming entity's id.
        final Guid suitableId = PredefinedGuids.PAYMENT_TYPE_INCOMING_RETURNED_INVOICE.getId();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final ConfigurablePaymentType existing = em.get(ConfigurablePaymentType.class, suitableId);

        if (suitableId.equals(paymentType.getId())) {
            // On export from an RMS, the flag is set on the shared context, so it concerns the
            // whole replication run and not only this entity.
            if (isExportingOnRms(ctx)){
                ctx.setRepeatReplication(true);
            } else if (isImportingOnChain(ctx)) {
                // Example: the stored copy was created on one date and the incoming one on
                // another, so the stored copy gets a new revision. Equal dates, or no stored copy,
                // leave it untouched. The change goes to the stored entity, not to the incoming
                // one.
                if (existing != null && !DateUtils.areEqual(existing.getCreated(), paymentType.getCreated())){
                    existing.bumpRevision();
                    existing.setChangeLastModifyNode(false);
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
