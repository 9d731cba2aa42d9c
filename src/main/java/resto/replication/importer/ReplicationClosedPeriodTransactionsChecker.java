/*
 * Checks each incoming accounting transaction against the copy the entity manager already holds,
 * then leaves the replicate-or-skip decision to the base class.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPeriodCheckListener;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ReplicationClosedPeriodTransactionsChecker extends AbstractDataProcessor<AccountingTransaction> {

    public ReplicationClosedPeriodTransactionsChecker(){
        super(AccountingTransaction.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction entity,
                                                          ReplicationContext replicationContext) {
        // The entity manager is fetched from the service locator on each call rather than
        // injected.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final AccountingTransaction transaction =
                entityManager.get(AccountingTransaction.class, entity.getId());

        // Only a transaction the entity manager already holds is checked, and the check runs on
        // that stored copy rather than the incoming entity. A transaction not yet known locally
        // goes straight to the base decision. If the check throws, the base decision is never
        // reached.
        if (transaction != null) {
             AccountingTransactionPeriodCheckListener.assertTransactionNotInClosedPeriod(transaction);
        }
        return super.processReplicatable(entity, replicationContext);
    }

}
