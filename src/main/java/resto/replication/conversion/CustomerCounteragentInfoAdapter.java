/*
 * Moves four counteragent values on Customer entities between flat names like counteragentName and
 * prefixed names like counteragentInfo_name. Upgrade moves them forward and downgrade moves them
 * back. Each direction runs every pair through a private helper that copies the value as a string,
 * creates the target property and then deletes the source.
 */
package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

public class CustomerCounteragentInfoAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Customer");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Customer");
    }

    /**
     * Each pair is tried regardless of the others, and the result is true if any one moved. For
     * example, a Customer holding counteragentName, counteragentInfo_name and counteragentCode
     * moves only the code and returns true.
     */
    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        boolean result = false;
        if (upgradeEntity(entity, "counteragentName", "counteragentInfo_name")) {
            result = true;
        }
        if (upgradeEntity(entity,  "counteragentCode", "counteragentInfo_code")) {
            result = true;
        }
        if (upgradeEntity(entity,  "counteragentAccountingReasonCode", "counteragentInfo_accountingReasonCode")) {
            result = true;
        }
        if (upgradeEntity(entity,  "counteragentAddress", "counteragentInfo_address")) {
            result = true;
        }
        return result;
    }

    /**
     * Mirrors upgrade: each pair is handled on its own, and true means at least one prefixed value
     * went back under its flat name.
     */
    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        boolean result = false;
        if (downgradeEntity(entity, "counteragentName", "counteragentInfo_name")) {
            result = true;
        }
        if (downgradeEntity(entity,  "counteragentCode", "counteragentInfo_code")) {
            result = true;
        }
        if (downgradeEntity(entity,  "counteragentAccountingReasonCode", "counteragentInfo_accountingReasonCode")) {
            result = true;
        }
        if (downgradeEntity(entity,  "counteragentAddress", "counteragentInfo_address")) {
            result = true;
        }
        return result;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "CustomerCounteragentInfoAdapter";
    }

    /**
     * Requires the old name present and the new one absent, so an existing new value is never
     * overwritten and a repeated run returns false.
     */
    private static boolean upgradeEntity(@NotNull final XMLValue entity, final String oldName, final String newName) {
        if (entity.containsProperty(oldName) && !entity.containsProperty(newName)) {
            final String oldValue = entity.getProperty(oldName).getStringValue();
            entity.createProperty(newName).setStringValue(oldValue);
            entity.deleteProperty(oldName);
            return true;
        }
        return false;
    }

    /**
     * Checks only that the new name exists, not whether oldName is already there, before moving
     * the value back.
     */
    private static boolean downgradeEntity(@NotNull final XMLValue entity, final String oldName, final String newName) {
        if (entity.containsProperty(newName)) {
            final String newValue = entity.getProperty(newName).getStringValue();
            entity.createProperty(oldName).setStringValue(newValue);
            entity.deleteProperty(newName);
            return true;
        }
        return false;
    }
}
