/*
 * Immutable report row tying a product to an optional supplier, with an average price, an amount
 * and a possible economy. The values are set once by the constructor and exposed only through
 * getters.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.front.User;

public class FoodcostAveragePriceRecord {
    @NotNull
    private final Product product;
    /**
     * May be null, unlike every other field, so callers of getSupplier must handle a missing
     * supplier.
     */
    @Nullable
    private final User supplier;
    @NotNull
    private final BigDecimal averagePrice;
    @NotNull
    private final BigDecimal amount;
    /**
     * Stored as given. It is not computed here from averagePrice or amount, so callers must keep
     * those values consistent.
     */
    @NotNull
    private final BigDecimal possibleEconomy;

    public FoodcostAveragePriceRecord(@NotNull Product product, @Nullable User supplier, @NotNull BigDecimal averagePrice, @NotNull BigDecimal amount, @NotNull BigDecimal possibleEconomy) {
        this.product = product;
        this.supplier = supplier;
        this.averagePrice = averagePrice;
        this.amount = amount;
        this.possibleEconomy = possibleEconomy;
    }

    @NotNull
    public Product getProduct() {
        return this.product;
    }

    @Nullable
    public User getSupplier() {
        return this.supplier;
    }

    @NotNull
    public BigDecimal getAveragePrice() {
        return this.averagePrice;
    }

    @NotNull
    public BigDecimal getAmount() {
        return this.amount;
    }

    @NotNull
    public BigDecimal getPossibleEconomy() {
        return this.possibleEconomy;
    }
}
