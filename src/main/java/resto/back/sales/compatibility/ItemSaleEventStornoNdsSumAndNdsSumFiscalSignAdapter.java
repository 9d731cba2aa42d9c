/*
 * Adjusts replicated ItemSaleEvent XML during upgrade so that VAT amounts follow the sign of a
 * negative dish sum. When dishSum is below zero, positive ndsSum and ndsSumFiscal values are
 * negated. Downgrade leaves the XML as it is.
 */
package resto.back.sales.compatibility;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Устанавливает знак сумм ndsSum и ndsSumFiscal при удалении позиции, если сумма
 * блюда (dishSum) < 0. Знак суммы НДС (ndsSum и ndsSumFiscal) должен совпадать со
 * знаком суммы блюда (dishSum).
 */
public class ItemSaleEventStornoNdsSumAndNdsSumFiscalSignAdapter implements ModelChangeAdapter {
    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return Collections.singleton("ItemSaleEvent");
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return Collections.singleton("ItemSaleEvent");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue itemSaleEvent) {
        // The value is null when the event has no dishSum. In that case upgrade returns false and
        // nothing changes.
        BigDecimal dishSum = itemSaleEvent.tryGetPropertyValue(
                "dishSum", value -> value.getBigDecimalValue());
        // Обрабатываем событие, если сумма блюда (dishSum) < 0.
        if (dishSum != null && (dishSum.signum() < 0)) {
            XMLValue ndsSumProperty = itemSaleEvent.tryGetProperty("ndsSum");
            // Both properties are checked before either is touched, so an event that lacks one of
            // them is never left with only one sum negated.
            if (ndsSumProperty == null) {
                return false;
            }
            XMLValue ndsSumFiscalProperty = itemSaleEvent.tryGetProperty("ndsSumFiscal");
            if (ndsSumFiscalProperty == null) {
                return false;
            }
            BigDecimal ndsSum = ndsSumProperty.getBigDecimalValue();
            // Only positive amounts are negated; zero and negative values stay as they are.
            // Example: dishSum -100 with ndsSum 18 gives -18, while ndsSum -18 stays -18.
            if (ndsSum.signum() > 0) {
                ndsSumProperty.setBigDecimalValue(ndsSum.negate());
            }
            BigDecimal ndsSumFiscal = ndsSumFiscalProperty.getBigDecimalValue();
            if (ndsSumFiscal.signum() > 0) {
                ndsSumFiscalProperty.setBigDecimalValue(ndsSumFiscal.negate());
            }
            // This reports a change whenever dishSum is negative and both properties exist, even
            // if both sums were already non-positive.
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue itemSaleEvent) {
        // Downgrade never alters the event and always reports no change.
        return false;
    }

    @Override
    public @NotNull String getChangeId() {
        return "ItemSaleEventStornoNdsSumAndNdsSumFiscalSignAdapter";
    }
}
