/*
 * Converts Group entities between two shapes of the fiscalGroupOverride map, where each value
 * holds either a collection of GUIDs or a single GUID. Upgrade delegates the list conversion to
 * UpgradePointOfSalesFromSingleToCollection.convertToList, and downgrade runs convertFromList.
 * Both directions report a change without checking whether anything was touched.
 */
package resto.config.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v3_0.UpgradePointOfSalesFromSingleToCollection;
import resto.replication.conversion.ModelChangeAdapter;

public class PointOfSalesFromSingleToCollectionAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Group");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Group");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "PointOfSalesFromSingleToCollectionAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue group) {
        UpgradePointOfSalesFromSingleToCollection.convertToList(group);
        // The entity may have been modified by convertToList, so a change is reported.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue group) {
        convertFromList(group);
        return true;
    }

    /**
     * Static, so it can be called without an adapter instance. A missing or null
     * fiscalGroupOverride property leaves the entity as it is.
     */
    public static void convertFromList(XMLValue group) {
        XMLValue fiscalGroupOverrideXMLValue = group.tryGetProperty("fiscalGroupOverride");
        if (fiscalGroupOverrideXMLValue == null || fiscalGroupOverrideXMLValue.isNull()) {
            return;
        }
        Map<XMLValue, XMLValue> fiscalGroupOverride = fiscalGroupOverrideXMLValue.getMapValue();
        for (Map.Entry<XMLValue, XMLValue> entry : fiscalGroupOverride.entrySet()) {
            // Null map values are skipped and keep their null state.
            if (entry.getValue() == null || entry.getValue().isNull()) {
                continue;
            }
            List<XMLValue> oldList = entry.getValue().getCollectionValue();
            // Each value is collapsed in place. For example, a list [g1, g2] becomes g1, so every
            // element after the first is dropped. An empty list or a null first element clears the
            // value instead.
            if (oldList == null || oldList.isEmpty() || oldList.get(0) == null || oldList.get(0).isNull()) {
                entry.getValue().clearValue();
            } else {
                entry.getValue().setGuidValue(oldList.get(0).getGuidValue());
            }
        }
    }
}
