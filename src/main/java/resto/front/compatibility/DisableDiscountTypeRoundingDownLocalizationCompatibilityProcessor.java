/*
 * During export along the chain, replaces the localized name and short name of the predefined
 * rounding-down discount type with fixed custom text, wherever a field still points to the
 * rounding-down resource. Other discount types, and every non-export context, are replicated
 * unchanged.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.LocalizableValue;
import resto.db.PredefinedGuids;
import resto.front.order.discount.DiscountType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

// выключить локализацию скидки "округление вниз"
public class DisableDiscountTypeRoundingDownLocalizationCompatibilityProcessor extends AbstractDataProcessor<DiscountType> {

    /**
     * Being protected, the constructor can be called only from this package or a subclass.
     */
    protected DisableDiscountTypeRoundingDownLocalizationCompatibilityProcessor() {
        super(DiscountType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(final @NotNull DiscountType entity, final ReplicationContext ctx) {
        if (isExportingOnChain(ctx)) {
            if (entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId())) {
                LocalizableValue localizableValue = entity.getNameLocalized();
                // Calling equals on the resource id keeps a null current resource id from
                // throwing. The custom text is the message LocalizationUtil resolves for the
                // rounding-down resource when the export runs.
                if (RestoDbSetupResources.DbSetup_DiscountType_RoundingDown.getResId().equals(localizableValue.getCurrentResourceId())) {
                    localizableValue.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_RoundingDown));
                }

                // The short name is checked on its own, so one field can be converted while the
                // other, already custom, is left as it is.
                localizableValue = entity.getShortNameLocalized();
                if (RestoDbSetupResources.DbSetup_DiscountType_RoundingDown.getResId().equals(localizableValue.getCurrentResourceId())) {
                    localizableValue.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_RoundingDown));
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DisableDiscountTypeRoundingDownLocalizationCompatibilityProcessor";
    }
}
