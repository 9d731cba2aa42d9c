/*
 * Model change adapter for OrderPaymentEvent and ItemSaleEvent records that adds a missing
 * versionCompatibility property on upgrade and never changes entities on downgrade. Each class set
 * is built as a new set on every call.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SalesVersionCompatibilityAdapter implements ModelChangeAdapter {
    @SuppressWarnings("ConstantConditions")
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        //noinspection unchecked
        return Sets.<String>newHashSet("OrderPaymentEvent", "ItemSaleEvent");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        //noinspection unchecked
        return Sets.<String>newHashSet("OrderPaymentEvent", "ItemSaleEvent");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        XMLValue versionCompatibility = entity.tryGetProperty("versionCompatibility");
        // Only an entity lacking the property gets it, set to V_8_6, and only then does upgrade
        // return true.
        if (versionCompatibility == null) {
            versionCompatibility = entity.createProperty("versionCompatibility");
            versionCompatibility.setStringValue("V_8_6");
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // The property added on upgrade is not removed here.
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    @NotNull
    public String getChangeId() {
        return "SalesVersionCompatibilityAdapter";
    }

}
