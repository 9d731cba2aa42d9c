/*
 * Flips the sign of every discount sum on an ItemSaleEvent whose dishAmount is negative, using one
 * private routine for both upgrade and downgrade. Negation is its own inverse, so applying the
 * change once in each direction restores the original values: with dishAmount -1, a sum of 15
 * becomes -15 on upgrade and 15 again on downgrade.
 */
package resto.back.sales.compatibility;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер обеспечивает корректное отображение в сторно блюд скидок.
 * <p/>
 * У всех продаж с отрицательным количеством блюда (сторно) инвертируется знак у сумм скидки.
 */
public class ItemSaleEventDiscountSumsStornoSignAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("ItemSaleEvent");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ItemSaleEvent");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue itemSaleEvent) {
        return changeDiscountSumsSign(itemSaleEvent);
    }

    @Override
    public boolean downgrade(@NotNull XMLValue itemSaleEvent) {
        // Downgrade shares the routine with upgrade because negating twice gives back the starting
        // value.
        return changeDiscountSumsSign(itemSaleEvent);
    }

    // Меняет знак сумм, если знак суммы блюда отрицательный
    private boolean changeDiscountSumsSign(@NotNull XMLValue itemSaleEvent) {
        BigDecimal dishAmount = itemSaleEvent.tryGetPropertyValue("dishAmount", XMLValue::getBigDecimalValue);
        // A missing or non-negative amount, zero included, is not treated as storno, so nothing
        // changes and false is returned.
        if (dishAmount == null || dishAmount.signum() >= 0) {
            return false;
        }

        XMLValue discountSums = itemSaleEvent.tryGetProperty("discountSums");
        if (discountSums == null) {
            return false;
        }

        // Only the values of the sums map are changed and its keys are left alone; an absent or
        // empty map reports no change.
        Map<XMLValue, XMLValue> sums = discountSums.tryGetPropertyValue("sums", XMLValue::getMapValue);
        if (sums == null || sums.isEmpty()) {
            return false;
        }

        for (XMLValue xmlSum : sums.values()) {
            BigDecimal sum = xmlSum.getBigDecimalValue();
            // A null value is skipped, yet the method still returns true once the map is
            // non-empty, even if every entry was null.
            if (sum != null) {
                xmlSum.setBigDecimalValue(sum.negate());
            }
        }
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ItemSaleEventDiscountSumsStornoSignAdapter";
    }
}
