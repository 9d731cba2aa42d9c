/*
 * Holds one dish-level foodcost entry: the dish with its size, its sum and amount, and the session
 * and document item it came from. The dish starts without a size, and setDishSize later puts in a
 * size for the same product. Dish, sum and amount stay mutable through setters. Because equals and
 * hashCode cover every field, their results change whenever a setter runs, so a record must not be
 * changed while it is a key in a hash-based collection.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.db.Guid;
import resto.utils.DecimalUtils;

public class FoodcostDishTransactionRecord {

    @NotNull
    private ProductSizeKey dish;
    @NotNull
    private BigDecimal dishSum;
    @NotNull
    private BigDecimal dishAmount;
    @NotNull
    private final Guid sessionId;
    @Nullable
    private final Guid documentItemId;

    public FoodcostDishTransactionRecord(@NotNull final Product dish,
                                         @NotNull final BigDecimal dishSum,
                                         @NotNull final BigDecimal dishAmount,
                                         @Nullable final Guid sessionId,
                                         @Nullable final Guid documentItemId) {
        this.dish = ProductSizeKey.of(dish, null);
        this.dishSum = dishSum;
        this.dishAmount = dishAmount;
        // A null session becomes Guid.EMPTY, so getSessionId never returns null; documentItemId
        // keeps a null as given.
        this.sessionId = sessionId == null ? Guid.EMPTY : sessionId;
        this.documentItemId = documentItemId;
    }

    /**
     * Rebuilds the key from the current product and the new size; passing null clears the size
     * again.
     */
    public final void setDishSize(@Nullable final ProductSize size) {
        this.dish = ProductSizeKey.of(this.dish.getProduct(), size);
    }

    @NotNull
    public ProductSizeKey getDish() {
        return dish;
    }

    public void setDish(@NotNull ProductSizeKey dish) {
        this.dish = dish;
    }

    @NotNull
    public BigDecimal getDishSum() {
        return dishSum;
    }

    public void setDishSum(@NotNull BigDecimal dishSum) {
        this.dishSum = dishSum;
    }

    @NotNull
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    public void setDishAmount(@NotNull BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    @NotNull
    public Guid getSessionId() {
        return sessionId;
    }

    @Nullable
    public Guid getDocumentItemId() {
        return documentItemId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a
        // base-class one.
        if (o == null || getClass() != o.getClass()) return false;
        final FoodcostDishTransactionRecord that = (FoodcostDishTransactionRecord) o;
        // Sum and amount are compared with DecimalUtils.areEqual instead of BigDecimal.equals;
        // hashCode below must keep using DecimalUtils.hashCode on the same two fields so that
        // equal records hash alike.
        return Objects.equals(dish, that.dish) &&
                DecimalUtils.areEqual(dishSum, that.dishSum) &&
                DecimalUtils.areEqual(dishAmount, that.dishAmount) &&
                Objects.equals(documentItemId, that.documentItemId) &&
                Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dish, DecimalUtils.hashCode(dishSum), DecimalUtils.hashCode(dishAmount), sessionId, documentItemId);
    }
}
