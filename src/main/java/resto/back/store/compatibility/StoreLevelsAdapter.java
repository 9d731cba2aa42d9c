/*
 * Converts Product records between two names for the store balance level properties. Upgrade
 * copies minimalStoreBalanceLevel and maximalStoreBalanceLevel into
 * defaultMinimumStoreBalanceLevel and defaultMaximumStoreBalanceLevel, and downgrade copies them
 * back. Neither direction removes the source properties, so after a conversion both pairs are
 * present with equal values.
 */
package resto.back.store.compatibility;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class StoreLevelsAdapter implements ModelChangeAdapter {
    /**
     * Product is the only converted class, and this one set serves both upgrade and downgrade.
     */
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of("Product");
    static final String CHANGE_ID = "StoreLevelAdapterAdapter";

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Both source values are read before any target is created or written, and each direction
        // reports a change with true every time.
        XMLValue minimalStoreBalanceLevel = entity.getProperty("minimalStoreBalanceLevel");
        XMLValue maximalStoreBalanceLevel = entity.getProperty("maximalStoreBalanceLevel");
        BigDecimal minimalStoreBalanceLevelDecimalValue = minimalStoreBalanceLevel.getBigDecimalValue();
        BigDecimal maximalStoreBalanceLevelDecimalValue = maximalStoreBalanceLevel.getBigDecimalValue();
        // The target is created only if absent and then fetched again before writing; for example,
        // minimal level 5 with an existing default minimum of 3 leaves the default minimum at 5.
        safeCreateProperty(entity, "defaultMinimumStoreBalanceLevel");
        entity.getProperty("defaultMinimumStoreBalanceLevel").setBigDecimalValue(minimalStoreBalanceLevelDecimalValue);
        safeCreateProperty(entity, "defaultMaximumStoreBalanceLevel");
        entity.getProperty("defaultMaximumStoreBalanceLevel").setBigDecimalValue(maximalStoreBalanceLevelDecimalValue);

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue minimalStoreBalanceLevel = entity.getProperty("defaultMinimumStoreBalanceLevel");
        XMLValue maximalStoreBalanceLevel = entity.getProperty("defaultMaximumStoreBalanceLevel");
        BigDecimal minimalStoreBalanceLevelDecimalValue = minimalStoreBalanceLevel.getBigDecimalValue();
        BigDecimal maximalStoreBalanceLevelDecimalValue = maximalStoreBalanceLevel.getBigDecimalValue();
        // Same pattern as upgrade in reverse: existing old-name properties are overwritten with
        // the default values.
        safeCreateProperty(entity, "minimalStoreBalanceLevel");
        entity.getProperty("minimalStoreBalanceLevel").setBigDecimalValue(minimalStoreBalanceLevelDecimalValue);
        safeCreateProperty(entity, "maximalStoreBalanceLevel");
        entity.getProperty("maximalStoreBalanceLevel").setBigDecimalValue(maximalStoreBalanceLevelDecimalValue);

        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return CHANGE_ID;
    }

    /**
     * Calls createProperty only when hasProperty reports the name absent, so an existing property
     * is reused and overwritten by the caller.
     */
    private static void safeCreateProperty(XMLValue entity, String propertyName) {
        if (!entity.hasProperty(propertyName)) {
            entity.createProperty(propertyName);
        }
    }

}
