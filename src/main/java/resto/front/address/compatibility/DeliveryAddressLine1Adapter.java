/*
 * Downgrades Delivery XML by folding the address's "line1" text into its "additionalInfo" text
 * through Line1AddressingSystemHelper, with 500 passed as the helper's last argument. The line1
 * property itself is left in place. Upgrade changes nothing and returns false.
 */
package resto.front.address.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.front.address.helper.Line1AddressingSystemHelper;
import resto.replication.conversion.ModelChangeAdapter;

public class DeliveryAddressLine1Adapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Delivery");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Delivery");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // при апгрейде делать нечего
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        final XMLValue address = entity.getProperty("address");
        // getOrCreateProperty creates a missing line1 or additionalInfo instead of failing, so the
        // helper always receives both values.
        final String line1 = address.getOrCreateProperty("line1").getStringValue();
        final String additionalInfo = address.getOrCreateProperty("additionalInfo").getStringValue();
        final String newAdditionalInfo = Line1AddressingSystemHelper.injectLine1IntoAdditionalInfo(line1, additionalInfo,
                500);
        // An empty result leaves the existing additionalInfo untouched. A non-empty result
        // replaces the old property with a new one that holds the combined text.
        if (!newAdditionalInfo.isEmpty()) {
            address.deleteProperty("additionalInfo");
            address.getOrCreateProperty("additionalInfo", property -> property.setStringValue(newAdditionalInfo));
        }
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DeliveryAddressLine1Adapter";
    }
}
