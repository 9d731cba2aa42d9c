/*
 * Truncates a delivery's comment and its address's additional info to 255 characters during
 * replication, regardless of the replication source, and then lets the base processor choose the
 * action.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.Delivery;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Util;

/**
 * Механизм совместимости для увеличения пользовательских полей доставки
 */
public class DeliveryIncreaseLengthCompatibilityProcessor extends AbstractDataProcessor<Delivery> {

    private static final int MAX_LENGTH = 255;

    public DeliveryIncreaseLengthCompatibilityProcessor() {
        super(Delivery.class);
    }

    @Override
    public String getChangeId() {
        return "DeliveryIncreaseLengthCompatibilityProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Delivery delivery, ReplicationContext replicationContext) {
        // A null comment is skipped; a 300-character comment is cut to 255, while one of 255
        // characters or fewer is left as it is.
        if (delivery.getComment() != null && delivery.getComment().length() > MAX_LENGTH) {
            delivery.setComment(Util.truncateString(delivery.getComment(), MAX_LENGTH));
        }
        // The address itself may be null, so it is checked before its additional info is read.
        if (delivery.getAddress() != null && delivery.getAddress().getAdditionalInfo() != null
                && delivery.getAddress().getAdditionalInfo().length() > MAX_LENGTH) {
            delivery.getAddress().setAdditionalInfo(Util.truncateString(delivery.getAddress().getAdditionalInfo(), MAX_LENGTH));
        }

        return super.processReplicatable(delivery, replicationContext);
    }
}
