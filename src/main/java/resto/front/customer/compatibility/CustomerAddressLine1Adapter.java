/*
 * Converts Customer records for older model versions by folding each address's line1 into its
 * additionalInfo text, with 500 passed to the helper as the limit. Upgrading is a no-op that
 * reports no change.
 */
package resto.front.customer.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.front.address.helper.Line1AddressingSystemHelper;
import resto.replication.conversion.ModelChangeAdapter;

public class CustomerAddressLine1Adapter implements ModelChangeAdapter {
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
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        List<XMLValue> addresses = entity.getProperty("addresses").getCollectionValue();
        // A customer with no addresses reports false; a customer with any addresses reports true,
        // even if no additionalInfo was rewritten.
        if (!addresses.isEmpty()) {
            for (XMLValue address : addresses) {
                // Null entries in the address collection are skipped.
                if (address != null) {
                    String line1 = address.getOrCreateProperty("line1").getStringValue();
                    String additionalInfo = address.getOrCreateProperty("additionalInfo").getStringValue();
                    String newAdditionalInfo =
                            Line1AddressingSystemHelper.injectLine1IntoAdditionalInfo(line1, additionalInfo, 500);
                    // An empty merged result leaves the existing additionalInfo untouched;
                    // otherwise the old property is deleted and recreated with the merged text.
                    if (!newAdditionalInfo.isEmpty()) {
                        address.deleteProperty("additionalInfo");
                        address.getOrCreateProperty("additionalInfo", p -> p.setStringValue(newAdditionalInfo));
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "CustomerAddressLine1Adapter";
    }
}
