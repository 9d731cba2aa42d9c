/*
 * Keeps a user's locally stored cook work place when the user is saved or updated through
 * replication, after the inherited hook has run.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class UserCookWorkPlaceCompatibilityProcessor extends AbstractDataProcessor<User> {

    private final EntityManager entityManager;

    public UserCookWorkPlaceCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull User incomingUser, ReplicationContext replicationContext) {

        super.beforeEntitySavingOrUpdating(incomingUser, replicationContext);

        User originalUser = entityManager.get(User.class, incomingUser.getId());
        // The stored cook work place is copied even when it is null, which clears any incoming
        // value; a user with no stored copy keeps its incoming value.
        if (originalUser != null) {
            incomingUser.setCookWorkPlace(originalUser.getCookWorkPlace());
        }

    }

    @Override
    public String getChangeId() {
        return "UserCookWorkPlaceCompatibilityProcessor";
    }
}
