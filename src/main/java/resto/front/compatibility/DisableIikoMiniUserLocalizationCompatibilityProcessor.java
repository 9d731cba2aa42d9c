/*
 * On export along the chain, sets the predefined USER_IIKOMINI employee's current name as a custom
 * value of its localized name, so the name no longer follows the localization resource. Other
 * users are replicated unchanged on export, and every other context goes to the base class.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
* Выключить локализацию предопределенного сотрудника USER_IIKOMINI
*/
public class DisableIikoMiniUserLocalizationCompatibilityProcessor extends AbstractDataProcessor<User> {

    public static final String CHANGE_ID = "DisableIikoMiniUserLocalizationCompatibilityProcessor";

    public DisableIikoMiniUserLocalizationCompatibilityProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(final @NotNull User user,
                                                          final ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // The user is matched by the predefined guid, so other users' names keep their
            // localization.
            if (user.getId().equals(PredefinedGuids.USER_IIKOMINI.getId())) {
                user.getNameLocalized().setCustomValue(user.getName());
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            // Import and other directions use the default handling, with no restore of the
            // localization.
            return super.processReplicatable(user, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
