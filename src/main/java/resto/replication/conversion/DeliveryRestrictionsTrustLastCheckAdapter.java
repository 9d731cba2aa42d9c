/*
 * Renames the boolean property frontTrustsCallCenterCheck of DeliveryRestrictions entities to
 * trustLastCheck on upgrade and back on downgrade. The value is carried over with getBooleanValue
 * and setBooleanValue, and the source property is deleted afterwards.
 */
package resto.replication.conversion;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

public class DeliveryRestrictionsTrustLastCheckAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        // A new set is built on each call, so a caller changing it cannot affect what later calls
        // return.
        return Sets.newHashSet("DeliveryRestrictions");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("DeliveryRestrictions");
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        // Skips entities that lack the old property or already have the new one, so a second run
        // returns false and an existing trustLastCheck is not overwritten.
        if (entity.containsProperty("frontTrustsCallCenterCheck") && !entity.containsProperty("trustLastCheck")) {
            final boolean frontTrustsCallCenterCheck = entity.getProperty("frontTrustsCallCenterCheck").getBooleanValue();
            entity.createProperty("trustLastCheck").setBooleanValue(frontTrustsCallCenterCheck);
            entity.deleteProperty("frontTrustsCallCenterCheck");
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        // Only the presence of trustLastCheck is checked; an existing frontTrustsCallCenterCheck
        // is not looked at.
        if (entity.containsProperty("trustLastCheck")) {
            boolean trustLastCheck = entity.getProperty("trustLastCheck").getBooleanValue();
            entity.createProperty("frontTrustsCallCenterCheck").setBooleanValue(trustLastCheck);
            entity.deleteProperty("trustLastCheck");
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DeliveryRestrictionsTrustLastCheckAdapter";
    }
}
