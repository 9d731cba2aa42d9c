package resto.back.store.reorder.algorithms;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.User;

/**
 * Пополнение на количество из последнего поступления продукта на склад.
 */
public class PreviousAlgorithm extends StoreReplenishmentAlgorithm {

    /**
     * Количество берётся из последних приходных накладных, поэтому они нужны всегда.
     */
    @Override
    protected boolean areInvoicesRequired() {
        return true;
    }

    @NotNull
    @Override
    protected BigDecimal getAmount(@NotNull Product product, @NotNull Store store,
                                   @Nullable User productSupplier, @Nullable BigDecimal invoiceItemAmount) {
        // When there is no previous income the amount is zero rather than null.
        return invoiceItemAmount == null ? BigDecimal.ZERO : invoiceItemAmount;
    }
}
