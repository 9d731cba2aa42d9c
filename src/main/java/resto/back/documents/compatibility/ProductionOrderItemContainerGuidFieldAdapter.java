/*
 * Model change adapter for ProductionOrderItem that works directly on the entity's XML form.
 * Upgrading maps the property containerGuid to containerId, and downgrading maps containerId back
 * to containerGuid. Each direction copies the Guid value to the other name and returns true, or
 * returns false when the source property is absent. The source property is not removed, so after a
 * copy both names carry the same value.
 */
package resto.back.documents.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Переименовано поле ProductionOrderItem.containerGuid на ProductionOrderItem.containerId
 */
class ProductionOrderItemContainerGuidFieldAdapter implements ModelChangeAdapter {
    private static final String GROUP_CHANGE_ID = "ProductionOrderItemContainerGuidFieldRename";

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("ProductionOrderItem");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ProductionOrderItem");
    }

    @Override
    @NotNull
    public String getChangeId() {
        // Идентификатор для пачки однородных изменений, например, переименование поля
        return GROUP_CHANGE_ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue productionOrderItem) {
        // A null result here takes the false branch below. The target is fetched with
        // getOrCreateProperty, so any containerId already present is overwritten with the copied
        // value.
        XMLValue containerIdXml = productionOrderItem.tryGetProperty("containerGuid");
        if (containerIdXml != null) {
            final Guid containerId = containerIdXml.getGuidValue();
            productionOrderItem.getOrCreateProperty("containerId").setGuidValue(containerId);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue productionOrderItem) {
        XMLValue containerIdXml = productionOrderItem.tryGetProperty("containerId");
        if (containerIdXml != null) {
            final Guid containerId = containerIdXml.getGuidValue();
            productionOrderItem.getOrCreateProperty("containerGuid").setGuidValue(containerId);
            return true;
        } else {
            return false;
        }
    }
}
