/*
 * Replication processor for outgoing services that replaces the incoming revenue debit account
 * during a chain import. A service already stored locally keeps its stored account. A new one gets
 * the account DocumentHelper picks for OUTGOING_SERVICE and the service's supplier. Unlike the
 * automatic variant, a new service is overwritten whatever its automatic flag or current account,
 * and every entity is replicated.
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

public class OutgoingServiceRevenueDebitAccountProcessor extends AbstractDataProcessor<OutgoingService> {

    /**
     * Public constant returned by getChangeId.
     */
    public static final String CHANGE_ID = "OutgoingServiceRevenueDebitAccountProcessor";

    public OutgoingServiceRevenueDebitAccountProcessor() {
        super(OutgoingService.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OutgoingService outgoingService, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            OutgoingService chainEntity = em.get(OutgoingService.class, outgoingService.getId());
            if (chainEntity != null) {
                outgoingService.setRevenueDebitAccount(chainEntity.getRevenueDebitAccount());
            } else {
                // The incoming account is replaced unconditionally, even when it already equals
                // this lookup result.
                Account revenueDebitAccount =
                        DocumentHelper.getRevenueDebitAccountFor(DocumentType.OUTGOING_SERVICE, outgoingService.getSupplier());
                outgoingService.setRevenueDebitAccount(revenueDebitAccount);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
