/*
 * Renames the code property of ExternalDeviceSettings entities to description on upgrade, and
 * description back to code on downgrade. Each direction returns true only when its source property
 * was present and renamed.
 */
package resto.devices.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ExternalDeviceSettingsCodeAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("ExternalDeviceSettings");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ExternalDeviceSettings");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean result = false;
        // With no code property, nothing is renamed and false is returned.
        if (entity.containsProperty("code")) {
            entity.getProperty("code").rename("description");
            result = true;
        }
        return result;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean result = false;
        // The reverse of upgrade. Without a description property the entity is untouched and false
        // is returned.
        if (entity.containsProperty("description")) {
            entity.getProperty("description").rename("code");
            result = true;
        }
        return result;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ExternalDeviceSettingsCodeAdapter";
    }
}
