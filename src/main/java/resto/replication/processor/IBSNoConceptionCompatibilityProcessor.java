/*
 * On chain import, clears the conception of imported bank statement transactions whose conception
 * is the predefined NO_CONCEPTION entry, so those transactions arrive with a null conception.
 * Every other transaction and context passes unchanged to the base processing. The null check on
 * the conception comes before the id comparison, so a transaction without a conception is skipped
 * rather than dereferenced.
 */
package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;

public class IBSNoConceptionCompatibilityProcessor extends AbstractDataProcessor<AccountingTransaction> {
    public IBSNoConceptionCompatibilityProcessor() {
        super(AccountingTransaction.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)
                && entity.getType() == TransactionType.IMPORTED_BANK_STATEMENT
                && entity.getConception() != null
                && Objects.equals(entity.getConception().getId(), PredefinedGuids.NO_CONCEPTION.getId())) {
            entity.setConception(null);
        }
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return "IBSNoConceptionCompatibility";
    }
}
