/*
 * On export along the chain, drops the predefined per-unit rounding price discount type from the
 * stream. It also gives the predefined rounding-down type a custom name taken from its setup
 * resource, as long as the name still uses that resource. Every other discount type, and every
 * type on import, is replicated unchanged.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.LocalizableValue;
import resto.db.PredefinedGuids;
import resto.front.ServiceFeeDiscountType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DiscountTypeRoundingPricePerUnitFilter extends AbstractDataProcessor<ServiceFeeDiscountType> {

	protected DiscountTypeRoundingPricePerUnitFilter() {
	    super(ServiceFeeDiscountType.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull ServiceFeeDiscountType entity, ReplicationContext ctx) {
	    // This check returns before the name handling, so the per-unit type never reaches the
	    // rename step.
	    if (isExportingOnChain(ctx) && entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT_GUID.getId())) {
	    	return EntityReplicationAction.NOT_REPLICATE;
	    }

	    // The export test is repeated rather than nested, so the order of these two blocks matters
	    // only because of the early return above.
	    if (isExportingOnChain(ctx) && entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId())) {
		    LocalizableValue localizableValue = entity.getNameLocalized();
		    if (RestoDbSetupResources.DbSetup_DiscountType_RoundingDown.getResId()
			    .equals(localizableValue.getCurrentResourceId())) {
			localizableValue.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_RoundingDown));
		    }
		}

	    // Reached in every case except the per-unit type on export.
	    return EntityReplicationAction.REPLICATE;
	}

	@Override
	public String getChangeId() {
		return "DiscountTypeRoundingPricePerUnitFilter";
	}

}
