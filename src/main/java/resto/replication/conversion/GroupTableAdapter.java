/*
 * Upgrade-only adapter that clears table references on Group and RestaurantSection entities. On a
 * Group it nulls the guid of defaultTable. On a RestaurantSection it nulls defaultTable only when
 * a group property is present, and it empties a non-empty tables list. It returns true when at
 * least one of these writes happened.
 */
package resto.replication.conversion;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * Сбрасывает значение поля defaultTable на Group и RestaurantSection в null,
 * а также очищает список tables у RestaurantSection.
 */
public class GroupTableAdapter implements ModelChangeAdapter {
    /**
     * Returned as is by getUpgradeableClasses, so ReplicationModelAdapter indexes this adapter
     * under both names.
     */
    public static final HashSet<String> UPGRADEABLE_CLASSES =
            Sets.newHashSet("Group", "RestaurantSection");

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return UPGRADEABLE_CLASSES;
    }

    @Override
    public @NotNull String getChangeId() {
        return "GroupTableAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Any other class name skips both cases and ends in return false.
        switch (entity.getConcreteClassName()) {
            case "Group":
                XMLValue defaultTable = entity.tryGetProperty("defaultTable");
                // A Group without a defaultTable property breaks out of the switch and reports no
                // change.
                if (defaultTable != null) {
                    defaultTable.setGuidValue(null);
                    return true;
                }
                break;

            case "RestaurantSection":
                boolean changed = false;
                XMLValue group = entity.tryGetProperty("group");
                // The section's defaultTable is touched only when a group property exists. A
                // section without one keeps its defaultTable.
                if (group != null) {
                    XMLValue defaultTable2 = entity.tryGetProperty("defaultTable");
                    if (defaultTable2 != null) {
                        defaultTable2.setGuidValue(null);
                        changed = true;
                    }
                }
                XMLValue tables = entity.tryGetProperty("tables");
                // An empty tables list is left alone and not counted as a change. For example, a
                // section with group, defaultTable and three tables returns true with both
                // cleared. A section with no group and no tables returns false.
                if (tables != null && !tables.getCollectionValue().isEmpty()) {
                    tables.setCollectionValue(Collections.<XMLValue>emptyList());
                    changed = true;
                }
                return changed;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
