/*
 * Renames the boolean property receivesGlobalData to isCallCenter on upgrade, and back on
 * downgrade, for Department, CentralOffice, CentralStore and Manufacture entities. Each direction
 * copies the value, creates the target property and deletes the source.
 */
package resto.replication.conversion;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

public class DepartmentIsCallCenterPropertyAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        // The same four class names serve both directions, and a fresh set is returned on every
        // call.
        return Sets.newHashSet(
                "Department",
                "CentralOffice",
                "CentralStore",
                "Manufacture");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet(
                "Department",
                "CentralOffice",
                "CentralStore",
                "Manufacture");
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        // Acts only when receivesGlobalData exists and isCallCenter does not, so repeated upgrades
        // return false and never overwrite isCallCenter.
        if (entity.containsProperty("receivesGlobalData") && !entity.containsProperty("isCallCenter")) {
            final boolean receivesGlobalData = entity.getProperty("receivesGlobalData").getBooleanValue();
            entity.createProperty("isCallCenter").setBooleanValue(receivesGlobalData);
            entity.deleteProperty("receivesGlobalData");
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        // Downgrade needs only isCallCenter; it moves the value whether or not receivesGlobalData
        // is already present.
        if (entity.containsProperty("isCallCenter")) {
            boolean isCallCenter = entity.getProperty("isCallCenter").getBooleanValue();
            entity.createProperty("receivesGlobalData").setBooleanValue(isCallCenter);
            entity.deleteProperty("isCallCenter");
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DepartmentIsCallCenterPropertyAdapter";
    }
}
