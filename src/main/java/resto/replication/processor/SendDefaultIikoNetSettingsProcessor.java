/*
 * Lets a single IikoNetSettings record through replication: the one whose id equals the id defined
 * by the payment-system upgrade script. Every other instance is not replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.v2_0.CreateIikoNetPaymentSystemUpgrade;
import resto.front.card_processing.iikonet.IikoNetSettings;
import resto.replication.ReplicationContext;

public class SendDefaultIikoNetSettingsProcessor extends AbstractDataProcessor<IikoNetSettings> {

    /**
     * Returned by getChangeId as this processor's change identifier.
     */
    public final static String CHANGESET_ID = "SendDefaultIikoNetSettings";

    public SendDefaultIikoNetSettingsProcessor() {
        super(IikoNetSettings.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IikoNetSettings iikoNetSettings, ReplicationContext replicationContext) {
        if (CreateIikoNetPaymentSystemUpgrade.IIKO_NET_SETTINGS_ID.equals(iikoNetSettings.getId())) {
            return EntityReplicationAction.REPLICATE;
        } else {
            return EntityReplicationAction.NOT_REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
