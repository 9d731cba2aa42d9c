/*
 * During an import on chain, replaces the IBAN, SWIFT/BIC and registration number of an incoming
 * user with the values already stored for that user. It then hands the user to the inherited
 * processing, which picks the replication action.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class UserInternationalBankDetailsCompatibilityProcessor extends AbstractDataProcessor<User> {
    private final EntityManager entityManager;

    public UserInternationalBankDetailsCompatibilityProcessor(@NotNull EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public String getChangeId() {
        return "UserInternationalBankDetailsCompatibilityProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User rmsUser, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            User chainUser = entityManager.get(User.class, rmsUser.getId());
            // All three fields are copied even when the stored values are null, so the stored
            // state replaces the incoming one completely; a user that is not stored yet keeps its
            // incoming values.
            if (chainUser != null) {
                rmsUser.setIban(chainUser.getIban());
                rmsUser.setSwiftBic(chainUser.getSwiftBic());
                rmsUser.setRegistrationNumber(chainUser.getRegistrationNumber());
            }
        }
        return super.processReplicatable(rmsUser, replicationContext);
    }
}
