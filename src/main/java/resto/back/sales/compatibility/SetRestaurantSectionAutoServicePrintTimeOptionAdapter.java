/*
 * Converts a RestaurantSection XML entity between a boolean pay-time print flag and a text
 * print-time option, in both directions. upgrade turns the flag into the option and deletes the
 * flag, and downgrade does the reverse. Each returns true only when it changed the entity.
 */
package resto.back.sales.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер преобразования модели данных. Переносит данные свойства {@link RestaurantSection#printServiceChequeOnPay} в свойство {@link RestaurantSection#autoServicePrintOnPay}.
 */
public class SetRestaurantSectionAutoServicePrintTimeOptionAdapter implements ModelChangeAdapter {


    @Override
    public @NotNull String getChangeId() {
        return "SetRestaurantSectionAutoServicePrintTimeOption";
    }

    /**
     * Both getters return this same one-element set, so the adapter applies only to
     * RestaurantSection entities in either direction.
     */
    private static final Set<String> CLASS = Sets.newHashSet("RestaurantSection");

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // If the new property already exists, the entity is left untouched and reported as
        // unchanged, so repeated upgrades do nothing.
        if (entity.hasProperty("autoServicePrintOnPay"))
            return false;
        if (entity.hasProperty("printServiceChequeOnPay")) {
            boolean printServiceChequeOnPay = entity.getProperty("printServiceChequeOnPay").getBooleanValue();
            // For example, true becomes BEFORE_PAY and false becomes NEVER.
            entity.createProperty("autoServicePrintOnPay").setStringValue(printServiceChequeOnPay ? "BEFORE_PAY" : "NEVER");
            entity.deleteProperty("printServiceChequeOnPay");
            return true;
        }
        // With neither property present, there is nothing to convert.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.hasProperty("printServiceChequeOnPay"))
            return false;
        if (entity.hasProperty("autoServicePrintOnPay")) {
            String autoServicePrintOnPay = entity.getProperty("autoServicePrintOnPay").getStringValue();
            // NEVER maps to false, and so does a null value; BEFORE_PAY or any other value maps to
            // true. So true and false survive an upgrade followed by a downgrade.
            entity.createProperty("printServiceChequeOnPay").setBooleanValue(autoServicePrintOnPay != null && !autoServicePrintOnPay.equals("NEVER"));
            entity.deleteProperty("autoServicePrintOnPay");
            return true;
        }
        return false;
    }
}
