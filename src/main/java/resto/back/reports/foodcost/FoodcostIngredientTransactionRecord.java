/*
 * Holds one ingredient line: ingredient, amount, sum, date, session and document item, all fixed
 * at construction. The only mutable part is the link to the dish record this line belongs to,
 * which is set after construction. getDish and dishSumIsZero read through that link and need it
 * set first.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSizeKey;
import resto.db.Guid;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Without equals or hashCode overrides, two records are equal only when they are the same object.
 */
public class FoodcostIngredientTransactionRecord {

    @NotNull
    private final Product ingredient;
    @NotNull
    private final BigDecimal amount;
    @NotNull
    private final BigDecimal sum;
    @NotNull
    private final Guid sessionId;
    @NotNull
    private final Guid documentItemId;
    @Nullable
    private FoodcostDishTransactionRecord dishRecord;
    @NotNull
    private final Date date;

    public FoodcostIngredientTransactionRecord(@NotNull final Product ingredient,
                                               @NotNull final BigDecimal amount,
                                               @NotNull final BigDecimal sum,
                                               @Nullable final Guid sessionId,
                                               @NotNull final Guid documentItemId,
                                               @NotNull final Date date) {
        this.ingredient = ingredient;
        this.amount = amount;
        this.sum = sum;
        this.date = DateUtils.copyDate(date);
        // A null session becomes Guid.EMPTY, so getSessionId never returns null.
        this.sessionId = sessionId == null ? Guid.EMPTY : sessionId;
        this.documentItemId = documentItemId;
    }

    @NotNull
    public Product getIngredient() {
        return ingredient;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @NotNull
    public Guid getSessionId() {
        return sessionId;
    }

    @NotNull
    public Guid getDocumentItemId() {
        return documentItemId;
    }

    @Nullable
    public FoodcostDishTransactionRecord getDishRecord() {
        return dishRecord;
    }

    @NotNull
    public ProductSizeKey getDish() {
        // Throws NullPointerException if no dish record has been linked through setDishRecord.
        return Objects.requireNonNull(dishRecord).getDish();
    }

    public void setDishRecord(@Nullable FoodcostDishTransactionRecord dishRecord) {
        this.dishRecord = dishRecord;
    }

    /**
     * True when the linked dish sum equals zero by DecimalUtils.areEqual rather than
     * BigDecimal.equals; like getDish, it throws when no dish record is linked.
     */
    public boolean dishSumIsZero() {
        return DecimalUtils.areEqual(Objects.requireNonNull(dishRecord).getDishSum(), BigDecimal.ZERO);
    }

    @NotNull
    public Date getDate() {
        return date;
    }
}
