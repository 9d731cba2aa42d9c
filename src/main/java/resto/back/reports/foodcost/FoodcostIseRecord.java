/*
 * Immutable snapshot of one item sale event for foodcost: its id, the item it was sold with, the
 * dish with its size, sum, amount and session. It can be built straight from an ItemSaleEvent or
 * from the values directly.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductSizeKey;
import resto.db.Guid;

public class FoodcostIseRecord {

    @NotNull
    private final Guid id;
    @Nullable
    private final Guid soldWithItemId;
    @NotNull
    private final ProductSizeKey dish;
    @NotNull
    private final BigDecimal dishSum;
    @NotNull
    private final BigDecimal dishAmount;
    @NotNull
    private final Guid sessionId;

    /**
     * The dish key combines the event's dish and size, and the sum is taken from
     * getDishDiscountSum.
     */
    public FoodcostIseRecord(@NotNull final ItemSaleEvent ise) {
        this(ise.getId(),
                ise.getSoldWithItem(),
                ProductSizeKey.of(ise.getDishInfo(), ise.getDishSize()),
                ise.getDishDiscountSum(),
                ise.getDishAmount(),
                ise.getSessionId()
        );
    }

    /**
     * Unlike the transaction records, sessionId is stored as given, with no Guid.EMPTY fallback
     * for null.
     */
    public FoodcostIseRecord(@NotNull final Guid id,
                             @Nullable final Guid soldWithItemId,
                             @NotNull final ProductSizeKey dish,
                             @NotNull final BigDecimal dishSum,
                             @NotNull final BigDecimal dishAmount,
                             @NotNull final Guid sessionId) {
        this.id = id;
        this.soldWithItemId = soldWithItemId;
        this.dish = dish;
        this.dishSum = dishSum;
        this.dishAmount = dishAmount;
        this.sessionId = sessionId;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    /**
     * Null when the record was built without a sold-with item.
     */
    @Nullable
    public Guid getSoldWithItemId() {
        return soldWithItemId;
    }

    @NotNull
    public ProductSizeKey getDish() {
        return dish;
    }

    @NotNull
    public BigDecimal getDishSum() {
        return dishSum;
    }

    @NotNull
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    @NotNull
    public Guid getSessionId() {
        return sessionId;
    }
}
