/*
 * Declares a change id for ten device-related entity classes without altering them. Upgrade and
 * downgrade both return false, so no conversion is ever reported for these classes.
 */
package resto.devices.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class AgentDeviceSettingsAdapter implements ModelChangeAdapter {

    /**
     * Both getters return this same mutable set instance.
     */
    private static final Set<String> CLASSES =
            Sets.newHashSet("PowerDevice", "CashDrawerDevice", "PrinterDevice", "ScaleDevice",
                "CardProcessingDevice", "Camera", "CustomerDisplayDevice", "Terminal", "CashRegister",
                "DiscountDevice");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "AgentDeviceSettingsAdapter";
    }
}
