/*
 * On chain export, drops every ServiceFee except the predefined rounding-down one. In any other
 * context, all fees are replicated.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.front.ServiceFee;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При экспорте в цепочку передаётся только сбор за округление вниз
 */
public class ServiceFeeServiceChargeFilter extends AbstractDataProcessor<ServiceFee> {

    protected ServiceFeeServiceChargeFilter() {
        super(ServiceFee.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ServiceFee entity, ReplicationContext ctx) {
        // The id check runs only on chain export, so imports and non-chain exports always pass.
        if (isExportingOnChain(ctx) && !entity.getId().equals(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId())) {
            return EntityReplicationAction.NOT_REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // The change id is a fixed string, not the class name used by several neighbouring
        // processors.
        return "ServiceFeeFilter";
    }
}
