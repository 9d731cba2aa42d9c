package resto.back.store.reorder.algorithms;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.User;

/**
 * Пополнение до максимального остатка продукта на складе (если задан учёт остатков,
 * текущий остаток вычитается при формировании результата).
 */
public class MaxAlgorithm extends StoreReplenishmentAlgorithm {

    @NotNull
    @Override
    protected BigDecimal getAmount(@NotNull Product product, @NotNull Store store,
                                   @Nullable User productSupplier, @Nullable BigDecimal invoiceItemAmount) {
        // With no maximum set for this store the amount is zero, not an error. The supplier and
        // the invoice amount do not affect the result.
        final BigDecimal maximum = product.getMaximumStoreBalanceLevelForStore(store);
        return maximum == null ? BigDecimal.ZERO : maximum;
    }
}
