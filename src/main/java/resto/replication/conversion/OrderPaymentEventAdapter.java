/*
 * Upgrade-only adapter for OrderPaymentEvent that fixes the concrete class of its discount and
 * increase values. A value that is present and not null, and whose class name compares equal to
 * NO_CLASS, gets "Discount" or "OrderIncrease". The two properties are checked independently.
 */
package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * Устанавливает ConcreteClass в "Discount" для скидки и в "OrderIncrease" для наценки,
 * если на данных полях он установлен в "NO_CLASS".
 */
public class OrderPaymentEventAdapter implements ModelChangeAdapter {
    public static final String NO_CLASS = "NO_CLASS";

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @Override
    public @NotNull String getChangeId() {
        return "OrderPaymentEventAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue orderPaymentEvent) {
        XMLValue discount = orderPaymentEvent.tryGetProperty("discount");
        XMLValue increase = orderPaymentEvent.tryGetProperty("increase");

        // Set when either property is rewritten, so a single fix is enough to make the caller
        // store the new XML.
        boolean wasChanged = false;
        // NO_CLASS is passed to getConcreteClassName and also compared with its result. A value
        // with a real class name is left unchanged.
        if (discount != null && !discount.isNull() && NO_CLASS.equals(discount.getConcreteClassName(NO_CLASS))) {
            discount.setConcreteClassName("Discount");
            wasChanged = true;
        }
        if (increase != null && !increase.isNull() && NO_CLASS.equals(increase.getConcreteClassName(NO_CLASS))) {
            increase.setConcreteClassName("OrderIncrease");
            wasChanged = true;
        }
        return wasChanged;
    }

    /**
     * No class is listed as downgradeable, so ReplicationModelAdapter never indexes this adapter
     * for downgrade.
     */
    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
