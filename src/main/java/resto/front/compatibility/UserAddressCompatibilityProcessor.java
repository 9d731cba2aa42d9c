/*
 * Fills in a user's legal address just before the user is saved or updated, and keeps the stored
 * value when there is one. The inherited hook runs first, and then the stored copy is looked up by
 * the incoming user's id.
 */
package resto.front.compatibility;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class UserAddressCompatibilityProcessor extends AbstractDataProcessor<User> {

    private final EntityManager entityManager;

    public UserAddressCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull User incomingUser, ReplicationContext replicationContext) {

        super.beforeEntitySavingOrUpdating(incomingUser, replicationContext);

        // Keep an existing legal address, otherwise take it from the incoming address
        User originalUser = entityManager.get(User.class, incomingUser.getId());
        // Blank means null, empty or whitespace only, so a stored legal address made of spaces is
        // replaced by the incoming address. A new user with no stored copy also takes the incoming
        // address.
        if (originalUser != null && !StringUtils.isBlank(originalUser.getLegalAddress())) {
            incomingUser.setLegalAddress(originalUser.getLegalAddress());
        } else {
            incomingUser.setLegalAddress(incomingUser.getAddress());
        }

    }

    @Override
    public String getChangeId() {
        return "UserAddressRefactoring";
    }
}
