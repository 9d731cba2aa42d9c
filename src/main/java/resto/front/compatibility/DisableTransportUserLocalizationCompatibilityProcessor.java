/*
 * When exporting along the chain, copies the predefined transport user's plain name into its
 * localized name as a custom value, and replicates every user. In any other direction the base
 * class decides.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DisableTransportUserLocalizationCompatibilityProcessor extends AbstractDataProcessor<User> {
	
	public static final String CHANGE_ID = "DisableTransportUserLocalizationCompatibilityProcessor";
	
	public DisableTransportUserLocalizationCompatibilityProcessor() {
		super(User.class);
	}
	
	@Override
	protected EntityReplicationAction processReplicatable(@NotNull User user, ReplicationContext replicationContext) {
		if (this.isExportingOnChain(replicationContext)) {
			// The localized name is overwritten for this one id whatever resource it currently
			// uses, unlike the resource-id checks done for predefined products.
			if (user.getId().equals(PredefinedGuids.USER_TRANSPORT.getId())) {
				user.getNameLocalized().setCustomValue(user.getName());
			}
			return EntityReplicationAction.REPLICATE;
		}
		
		// Only reached when not exporting along the chain, so import and other cases follow the
		// base-class rule.
		return super.processReplicatable(user, replicationContext);
	}

	@Override
	public String getChangeId() {
		return CHANGE_ID;
	}

}
