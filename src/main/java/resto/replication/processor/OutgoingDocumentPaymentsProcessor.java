/*
 * Maps accounting transaction types between chain and non-chain nodes. A non-chain target receives
 * the two outgoing document payment types downgraded to CUSTOM. On a chain target, an incoming
 * CUSTOM transaction regains its original type when the locally stored copy with the same id has
 * one of those types. All transactions are replicated.
 */
package resto.replication.processor;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

public class OutgoingDocumentPaymentsProcessor extends AbstractDataProcessor<AccountingTransaction> {

    /**
     * These are the types that are sent as CUSTOM to targets that are not chain nodes.
     */
    private static final Set<TransactionType> NEW_TRANSACTION_TYPES =
            ImmutableSet.of(TransactionType.OUTGOING_DOCUMENT_PAYMENT, TransactionType.OUTGOING_SALES_DOCUMENT_PAYMENT);

    @NotNull
    private final EntityManager em;

    public OutgoingDocumentPaymentsProcessor(@NotNull EntityManager em) {
        super(AccountingTransaction.class);
        this.em = em;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction entity, ReplicationContext replicationContext) {
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            if (entity.getType() == TransactionType.CUSTOM) {
                AccountingTransaction existing = em.get(AccountingTransaction.class, entity.getId());
                // Example: a stored OUTGOING_DOCUMENT_PAYMENT arriving back as CUSTOM regains its
                // type, while a CUSTOM transaction with no stored copy stays CUSTOM.
                if (existing != null && NEW_TRANSACTION_TYPES.contains(existing.getType())) {
                    entity.setType(existing.getType());
                }
            }
        } else {
            if (NEW_TRANSACTION_TYPES.contains(entity.getType())) {
                entity.setType(TransactionType.CUSTOM);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "OutgoingDocumentPayments";
    }
}
