/*
 * On chain import, marks discount card types for which isIikoCard51Discount holds as automatic,
 * then hands them to the base processing. Other types and non-import contexts are left untouched,
 * and getChangeId returns CHANGESET_ID to identify the change.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.card.DiscountCardType;
import resto.replication.ReplicationContext;

public class IikoCard51DiscountCompatibilityProcessor extends AbstractDataProcessor<DiscountCardType> {
    public static final String CHANGESET_ID = "IikoCard51DiscountComatibilityProcessor";

    protected IikoCard51DiscountCompatibilityProcessor() {
        super(DiscountCardType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DiscountCardType discount, ReplicationContext replicationContext) {

        if (isImportingOnChain(replicationContext) && discount.isIikoCard51Discount()) {
            discount.setAutomatic(true);
        }

        return super.processReplicatable(discount, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
