/*
 * Holds one product's row in a what-if food cost report: cost, amount, profit, an optional last
 * price with its optional supplier, and an integer reentrance value. All fields are final and the
 * public constructor stores each argument as given, with no derivation. Getters for required
 * fields throw IllegalStateException when the field is null, which can only happen on an instance
 * made by the no-argument constructor. equals and hashCode are not overridden, so two records are
 * equal only when they are the same object.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class FoodcostWhatIfRecord {
    @NotNull
    private final Product product;
    @NotNull
    @org.hibernate.validator.NotNull
    private final BigDecimal cost;
    @NotNull
    @org.hibernate.validator.NotNull
    private final BigDecimal amount;
    @NotNull
    @org.hibernate.validator.NotNull
    private final BigDecimal profit;
    /**
     * Supplier and last price are nullable independently; nothing in this class requires one to be
     * present when the other is.
     */
    @Nullable
    private final User lastPriceSupplier;
    @Nullable
    private final BigDecimal lastPrice;
    /**
     * Stored exactly as passed; the no-argument constructor sets it to 0.
     */
    private final int reentrance;

    @ConstructorWithoutArgs
    protected FoodcostWhatIfRecord() {
        this.product = null;
        this.cost = null;
        this.amount = null;
        this.profit = null;
        this.lastPriceSupplier = null;
        this.lastPrice = null;
        this.reentrance = 0;
    }

    public FoodcostWhatIfRecord(@NotNull Product product, @NotNull BigDecimal cost, @NotNull BigDecimal amount, @NotNull BigDecimal profit, @Nullable User lastPriceSupplier, @Nullable BigDecimal lastPrice, int reentrance) {
        this.product = product;
        this.cost = cost;
        this.amount = amount;
        this.profit = profit;
        this.lastPriceSupplier = lastPriceSupplier;
        this.lastPrice = lastPrice;
        this.reentrance = reentrance;
    }

    @NotNull
    public Product getProduct() {
        final Product _result = this.product;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfRecord", "getProduct"));
        return _result;
    }

    @NotNull
    public BigDecimal getCost() {
        final BigDecimal _result = this.cost;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfRecord", "getCost"));
        return _result;
    }

    @NotNull
    public BigDecimal getAmount() {
        final BigDecimal _result = this.amount;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfRecord", "getAmount"));
        return _result;
    }

    @NotNull
    public BigDecimal getProfit() {
        final BigDecimal _result = this.profit;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfRecord", "getProfit"));
        return _result;
    }

    @Nullable
    public User getLastPriceSupplier() {
        return lastPriceSupplier;
    }

    @Nullable
    public BigDecimal getLastPrice() {
        return lastPrice;
    }

    public int getReentrance() {
        return reentrance;
    }


}
