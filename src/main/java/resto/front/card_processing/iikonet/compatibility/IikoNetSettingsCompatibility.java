/*
 * Before IikoNet settings are replicated, removes every IikoCard51PaymentType from their
 * applicable payment types, but only when isExportingOnChain holds for the replication context.
 * The settings then go to the base processor unchanged in every other respect, and getChangeId
 * reports the constant below as this processor's change id.
 */
package resto.front.card_processing.iikonet.compatibility;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.front.card_processing.iikonet.IikoNetSettings;
import resto.front.payment.IikoCard51PaymentType;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IikoNetSettingsCompatibility extends AbstractDataProcessor<IikoNetSettings> {

    public static final String CHANGESET_ID = "AllergenInProductCompatibility";

    protected IikoNetSettingsCompatibility() {
        super(IikoNetSettings.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IikoNetSettings iikoNetSettings,
                                                          ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // One copy is streamed while removals go to a second copy, so the set being iterated
            // is never modified during the stream.
            Set<PaymentType> applicablePaymentTypes = Sets.newHashSet(iikoNetSettings.getApplicablePaymentTypes());
            Set<PaymentType> filteredApplicablePaymentTypes = new HashSet<>(applicablePaymentTypes);
            applicablePaymentTypes.stream()
                    .filter(applicableType -> applicableType instanceof IikoCard51PaymentType)
                    .forEach(filteredApplicablePaymentTypes::remove);

            // A new set replaces the old one; in any other context the types pass through
            // untouched.
            iikoNetSettings.setApplicablePaymentTypes(filteredApplicablePaymentTypes);
        }

        return super.processReplicatable(iikoNetSettings, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
