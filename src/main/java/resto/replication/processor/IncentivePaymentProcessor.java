/*
 * When an incentive payment is imported on chain for the first time, deletes the existing
 * incentive-payment transactions of the same cash session that belong to the same employee and
 * program, so the incoming payment takes their place. The session is found through the
 * close-session event named by the payment's event id, and its transactions come from the
 * transactions DAO. Payments already stored locally, payments whose close event is not found, and
 * all non-import contexts replicate without side effects.
 */
package resto.replication.processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.utils.Functions;

public class IncentivePaymentProcessor extends AbstractDataProcessor<IncentivePayment> {
    public IncentivePaymentProcessor() {
        super(IncentivePayment.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentivePayment payment, ReplicationContext replicationContext) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        if (isImportingOnChain(replicationContext)) {
            // A payment already stored under this id is an update of itself, so nothing is
            // deleted.
            IncentivePayment existedPayment = em.get(IncentivePayment.class, payment.getId());
            if (existedPayment != null) {
                return EntityReplicationAction.REPLICATE;
            }
            // A new payment replaces the session's incentive payments for the same employee and program
            TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
            CloseSessionEvent closeEvent = em.get(CloseSessionEvent.class, payment.getEventId());
            if (closeEvent != null) {
                Collection<CafeSessionTransaction> transactions = transactionsDao.getBySessionId(closeEvent.getSessionId());
                Collection<CafeSessionTransaction> transactionsToDelete = Functions.filter(transactions, transaction -> transaction.getType() == TransactionType.INCENTIVE_PAYMENT);

                for (CafeSessionTransaction transaction : transactionsToDelete) {
                    // The cast relies on every INCENTIVE_PAYMENT transaction being an
                    // IncentivePayment.
                    IncentivePayment trPayment = (IncentivePayment) transaction;
                    if (trPayment.getEmployee().equals(payment.getEmployee()) &&
                            trPayment.getProgram().equals(payment.getProgram())) {
                        transaction.delete();
                    }
                }
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

}
