/*
 * Replication processor for outgoing services that adjusts the revenue debit account during a
 * chain import. A service already stored locally keeps its stored account. A new service marked
 * automatic gets the default account that DocumentHelper returns for OUTGOING_SERVICE with a null
 * second argument, unless it already carries that account. Every entity is replicated.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.store.DocumentHelper;
import resto.back.store.services.OutgoingService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class OutgoingServiceAutomaticRevenueDebitAccountProcessor extends AbstractDataProcessor<OutgoingService> {

    /**
     * Public constant returned by getChangeId.
     */
    public static final String CHANGE_ID = "OutgoingServiceAutomaticRevenueDebitAccountProcessor";

    public OutgoingServiceAutomaticRevenueDebitAccountProcessor() {
        super(OutgoingService.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OutgoingService outgoingService, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            OutgoingService chainEntity = em.get(OutgoingService.class, outgoingService.getId());
            // The default is looked up before the branch, so it is fetched on every chain import,
            // even when a stored copy decides the account.
            Account revenueIncomingAccount = DocumentHelper.getRevenueDebitAccountFor(DocumentType.OUTGOING_SERVICE, null);
            if (chainEntity != null) {
                outgoingService.setRevenueDebitAccount(chainEntity.getRevenueDebitAccount());
            } else if (outgoingService.isAutomatic() && !revenueIncomingAccount.equals(outgoingService.getRevenueDebitAccount())) {
                outgoingService.setRevenueDebitAccount(revenueIncomingAccount);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
