/*
 * When the same user arrives during an import on chain, keeps the bank statement correspondent
 * account and cash flow category that are stored locally. The incoming values of these two fields
 * are overwritten with the local ones, and the user is always returned for replication.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class UserBankStatementDetailsCompatibilityProcessor extends AbstractDataProcessor<User> {

    private final EntityManager entityManager;

    protected UserBankStatementDetailsCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public String getChangeId() {
        return "UserBankStatementDetailsCompatibilityProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            User existingUser = entityManager.get(User.class, entity.getId());
            // A user that is not stored yet keeps its incoming values.
            if (existingUser != null) {
                entity.setBankStatementCorrespondentAccount(existingUser.getBankStatementCorrespondentAccount());
                entity.setBankStatementCashFlowCategory(existingUser.getBankStatementCashFlowCategory());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
