/*
 * Immutable pair of a per-unit price and the supplier it came from, exposed through SupplierPrice;
 * the price is required, while the supplier may be null.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.User;

public class FoodcostSupplierPrice implements SupplierPrice
{

    @NotNull
    private final BigDecimal pricePerUnit;
    @Nullable
    private final User supplier;

    public FoodcostSupplierPrice(@NotNull BigDecimal pricePerUnit, @Nullable User supplier) {

        this.pricePerUnit = pricePerUnit;
        this.supplier = supplier;
    }

    @Override
    @NotNull
    public BigDecimal getPricePerUnit() {
        return pricePerUnit;
    }

    @Override
    @Nullable
    public User getSupplier() {
        return supplier;
    }

}
