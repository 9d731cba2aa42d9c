/*
 * On export along the chain, sets the predefined Evotor product group's current name as a custom
 * value of its localized name, so the name no longer follows the localization resource. Other
 * groups are replicated unchanged on export, and every other context is handled by the base class.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductGroup;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
* Выключить локализацию предопределенной группы "Эвотор"
*/
public class DisableEvotorGroupLocalizationCompatibilityProcessor extends AbstractDataProcessor<ProductGroup> {

    public static final String CHANGE_ID = "DisableEvotorGroupLocalizationCompatibilityProcessor";

    public DisableEvotorGroupLocalizationCompatibilityProcessor() {
        super(ProductGroup.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(final @NotNull ProductGroup group,
                                                          final ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // The group is matched by its predefined guid, not by name, so it is caught even after
            // a rename.
            if (group.getId().equals(PredefinedGuids.PRODUCT_GROUP_EVOTOR.getId())) {
                group.getNameLocalized().setCustomValue(group.getName());
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            // Import and any other direction keep the default handling, so no localization is
            // restored here.
            return super.processReplicatable(group, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
