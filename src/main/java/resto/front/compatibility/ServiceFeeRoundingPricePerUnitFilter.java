/*
 * Filters ServiceFee entities on chain export. The predefined rounding-price-per-unit fee is not
 * replicated, and the predefined rounding-down fee has its current name copied into the custom
 * value of its localized name. Every other fee, and every fee outside chain export, is replicated
 * unchanged.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.ServiceFee;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ServiceFeeRoundingPricePerUnitFilter extends AbstractDataProcessor<ServiceFee> {

    protected ServiceFeeRoundingPricePerUnitFilter() {
        super(ServiceFee.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ServiceFee entity, ReplicationContext ctx) {
        if (isExportingOnChain(ctx)) {
            // The id is read once and compared with both predefined fees in turn.
            Guid id = entity.getId();
            //сбор за округление цены за единицу в цепочку не передаётся
            if (id.equals(PredefinedGuids.SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID.getId())) {
                return EntityReplicationAction.NOT_REPLICATE;
            }

            if (id.equals(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId())) {
                //фиксируем текущее имя как пользовательское значение локализованного названия
                entity.getNameLocalized().setCustomValue(entity.getName());
            }
        }
        // Returns REPLICATE without calling the base processor, so nothing outside the branch
        // above is filtered.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return ServiceFeeRoundingPricePerUnitFilter.class.getSimpleName();
    }
}
