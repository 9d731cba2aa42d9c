/*
 * Upgrade sets revenueAmountTypeFrom to true when revenueCalculationType is "ALL" or "MONTH", or
 * when revenuePayOnce is true. Otherwise it returns false without changing the XML. Downgrade
 * never converts back.
 */
package resto.incentive.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Конвертирует старые значения полей revenueCalculationType и revenuePayOnce инцентивной программы
 * в поле revenueAmountTypeFrom.
 */
public class IncentiveProgramRevenueAmountTypeFromAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("IncentiveProgram");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("IncentiveProgram");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue program) {

        String revenueCalculationType = program.tryGetPropertyValue("revenueCalculationType", property -> property.getStringValue());
        // The null check below treats a null revenuePayOnce as false.
        Boolean revenuePayOnce = program.tryGetPropertyValue("revenuePayOnce", property -> property.getBooleanValue());

        // For example, type "MONTH" with revenuePayOnce false passes, and any other type with
        // revenuePayOnce null or false returns false.
        if (!"ALL".equals(revenueCalculationType) && !"MONTH".equals(revenueCalculationType) &&
                !(revenuePayOnce != null && revenuePayOnce)) {
            return false;
        }

        // Only true is ever written here, and the two old properties are left in place.
        XMLValue revenueAmountTypeFrom = program.getOrCreateProperty("revenueAmountTypeFrom");
        revenueAmountTypeFrom.setBooleanValue(true);

        return true;

    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Downgrade always reports false and leaves the entity untouched.
        return false; //nothing to do here
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "IncentiveProgramRevenueAmountTypeFromAdapter";
    }
}
