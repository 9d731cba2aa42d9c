/*
 * Keeps imported bank statement transactions off targets that are not chain nodes: such a
 * transaction yields NOT_REPLICATE. Every other transaction, and any transaction sent to a chain
 * node, yields REPLICATE. The decision depends only on the target node and the transaction type,
 * not on whether the context is an import.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.replication.ReplicationContext;

public class ImportedBankStatementProcessor extends AbstractDataProcessor<AccountingTransaction> {
    public ImportedBankStatementProcessor() {
        super(AccountingTransaction.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction entity, ReplicationContext replicationContext) {
        if (!replicationContext.getSourceTargetPair().getTarget().isChainNode() &&
                entity.getType() == TransactionType.IMPORTED_BANK_STATEMENT) {
            return EntityReplicationAction.NOT_REPLICATE;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return "ImportedBankStatement";
    }
}
