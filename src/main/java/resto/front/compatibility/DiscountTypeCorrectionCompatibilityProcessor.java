/*
 * On export along the chain, gives the two predefined correction discount types custom names equal
 * to the text of their own setup resources. For each type, the name and the short name are checked
 * separately, and a value is replaced only while it still uses that type's resource id. All other
 * discount types, and every type in other directions, pass through unchanged. Every discount type
 * is replicated.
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

public class DiscountTypeCorrectionCompatibilityProcessor extends AbstractDataProcessor<ServiceFeeDiscountType> {

    protected DiscountTypeCorrectionCompatibilityProcessor() {
        super(ServiceFeeDiscountType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ServiceFeeDiscountType entity,
            ReplicationContext ctx) {
        // Outside an export along the chain nothing is touched, and the type still falls through
        // to be replicated below.
        if (isExportingOnChain(ctx)) {
            // The down and up corrections use the same two-step pattern, each with its own
            // resource, so a change to one branch usually has to be mirrored in the other.
            if (entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_CORRECTION_DOWN_GUID.getId())) {
                LocalizableValue localizableValue = entity.getNameLocalized();
                // Example: if the name still refers to the CorrectionDown resource but the short
                // name was edited by hand, only the name gets the resolved message.
                if (RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown.getResId()
                    .equals(localizableValue.getCurrentResourceId())) {
                    localizableValue
                        .setCustomValue(LocalizationUtil
                            .getMessage(RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown));
                }
                // The short name is a separate localized value with its own resource id, so it
                // needs its own check. Reusing the variable is fine because the name's custom
                // value has already been written.
                localizableValue = entity.getShortNameLocalized();
                if (RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown.getResId()
                    .equals(localizableValue.getCurrentResourceId())) {
                    localizableValue
                        .setCustomValue(LocalizationUtil
                            .getMessage(RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown));
                }
            } else if (entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_CORRECTION_UP_GUID.getId())) {
                // Same steps as the down branch, but against the CorrectionUp resource.
                LocalizableValue localizableValue = entity.getNameLocalized();
                if (RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp.getResId()
                    .equals(localizableValue.getCurrentResourceId())) {
                    localizableValue
                        .setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp));
                }
                localizableValue = entity.getShortNameLocalized();
                if (RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp.getResId()
                    .equals(localizableValue.getCurrentResourceId())) {
                    localizableValue
                        .setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp));
                }
            }

        }
        // Reached for every discount type, so this processor never filters an entity out.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DiscountTypeCorrectionCompatibilityProcessor";
    }

}
