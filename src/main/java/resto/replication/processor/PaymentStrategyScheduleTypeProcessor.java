/*
 * Clears the schedule type of every payment strategy before replication, in any context, by
 * passing null to the nullable setter. The strategy is then always replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.PaymentStrategy;
import resto.replication.ReplicationContext;

public class PaymentStrategyScheduleTypeProcessor extends AbstractDataProcessor<PaymentStrategy> {

    /**
     * This is the change id that getChangeId returns.
     */
    public static final String CHANGESET_ID = "PaymentStrategyScheduleType";

    public PaymentStrategyScheduleTypeProcessor() {
        super(PaymentStrategy.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentStrategy paymentStrategy, ReplicationContext replicationContext) {
        paymentStrategy.setScheduleTypeNullable(null);
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
