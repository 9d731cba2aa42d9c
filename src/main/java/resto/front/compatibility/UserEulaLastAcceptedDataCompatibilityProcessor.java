/*
 * During an import on chain, keeps the EULA last accepted version and date stored locally for a
 * user instead of the incoming ones. Every path returns the user for replication.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class UserEulaLastAcceptedDataCompatibilityProcessor extends AbstractDataProcessor<User> {

    private final EntityManager entityManager;

    protected UserEulaLastAcceptedDataCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public String getChangeId() {
        return "UserEulaLastAcceptedDataCompatibilityProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            User existing = entityManager.get(User.class, entity.getId());
            if (existing == null) {
                return EntityReplicationAction.REPLICATE;
            }
            // Each field is copied only when the stored value is set, so a null stored value never
            // wipes an incoming one. For example, a stored version with no stored date gives the
            // stored version together with the incoming date.
            if (existing.getEulaLastAcceptedVersion() != null) {
                entity.setEulaLastAcceptedVersion(existing.getEulaLastAcceptedVersion());
            }
            if (existing.getEulaLastAcceptedDate() != null) {
                entity.setEulaLastAcceptedDate(existing.getEulaLastAcceptedDate());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
