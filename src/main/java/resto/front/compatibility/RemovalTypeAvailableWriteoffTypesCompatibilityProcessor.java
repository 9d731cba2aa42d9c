/*
 * Before a replicated RemovalType is saved or updated, turns on write-off to cafe, waiter and user
 * whenever the type has an account set. Types without an account keep the flags as received.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.order.RemovalType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class RemovalTypeAvailableWriteoffTypesCompatibilityProcessor extends AbstractDataProcessor<RemovalType> {

    public RemovalTypeAvailableWriteoffTypesCompatibilityProcessor() {
        super(RemovalType.class);
    }

    public void beforeEntitySavingOrUpdating(@NotNull RemovalType incomingRemovalType, ReplicationContext replicationContext) {
        // The base hook runs first, so these flags are set after any base handling and are not
        // overwritten by it.
        super.beforeEntitySavingOrUpdating(incomingRemovalType, replicationContext);

        if (incomingRemovalType.getAccount() != null) {
            incomingRemovalType.setCanWriteoffToCafe(true);
            incomingRemovalType.setCanWriteoffToWaiter(true);
            incomingRemovalType.setCanWriteoffToUser(true);
        }
    }

    @Override
    public String getChangeId() {
        return RemovalTypeAvailableWriteoffTypesCompatibilityProcessor.class.getSimpleName();
    }
}
