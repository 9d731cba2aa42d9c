/*
 * Builds, once in the single enum instance, the fallback DeliveryRestrictions with shared rules
 * and zones switched off, and hands it out wrapped in ByValue.
 */
package resto.front.delivery;

import java.math.BigDecimal;

import resto.db.ByValue;
import resto.db.DataClass;

@DataClass
public enum DeliveryServerConstants {
    INSTANCE;

    private final ByValue<DeliveryRestrictions> defaultDeliveryRestrictions;

    DeliveryServerConstants() {
        DeliveryRestrictions deliveryRestrictions = new DeliveryRestrictions();
        deliveryRestrictions.setUseSameMinSum(true);
        // Under the shared minimum, a zero bound makes checkMinSum reject only negative sums.
        deliveryRestrictions.setDefaultMinSum(BigDecimal.ZERO);
        deliveryRestrictions.setUseSameRestrictionsOnAllWeek(true);
        deliveryRestrictions.setZonesMode(DeliveryRestrictionsMode.DO_NOT_USE);
        deliveryRestrictions.setTrustLastCheck(true);
        defaultDeliveryRestrictions = ByValue.wrap(deliveryRestrictions);
    }

    public ByValue<DeliveryRestrictions> getDefaultDeliveryRestrictions() {
        return defaultDeliveryRestrictions;
    }
}
