/*
 * Converts a Customer entity's XML between the old boolean property receivesNotifications and the
 * new receivesPromotionalNotifications. Upgrade copies the old value into the new property, and
 * downgrade copies the new value back into the old one. Both apply only to the Customer class and
 * report whether anything was written.
 */
package resto.front.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер для переименования поля Customer::receivesNotifications
 * (оно переименовано в receivesPromotionalNotifications)
 */
public class CustomerReceivesPromotionalNotificationsAdapter implements ModelChangeAdapter {
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Customer");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Customer");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        final XMLValue oldProperty = entity.tryGetProperty("receivesNotifications");
        if (oldProperty != null) {
            // The old property is left in place, and returning true reports that the entity was
            // touched.
            entity.getOrCreateProperty("receivesPromotionalNotifications", p -> p.setBooleanValue(oldProperty.getBooleanValue()));
            return true;
        }
        // False means the entity had no old property, so nothing was done.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        final XMLValue newProperty = entity.tryGetProperty("receivesPromotionalNotifications");
        if (newProperty != null) {
            entity.getOrCreateProperty("receivesNotifications", p -> p.setBooleanValue(newProperty.getBooleanValue()));
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "CustomerReceivesPromotionalNotificationsAdapter";
    }
}
