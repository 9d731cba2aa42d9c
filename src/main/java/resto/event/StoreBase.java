/*
 * Read-only view of a stocked product line: identifier, optional parent identifier, product with
 * optional size, optional store, a percentage and an amount, with nullability marked on each
 * getter.
 */
package resto.event;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.back.store.WithProductSize;
import resto.db.Guid;

public interface StoreBase extends WithProductSize
{
    Guid getId();

    @Nullable
    Guid getParentId();

    /**
     * Товар
     */
    @Override
    @NotNull
    Product getProduct();

    /**
     * Размер товара
     */
    @Override
    @Nullable
    ProductSize getProductSize();

    /**
     * Склад
     */
    @Nullable
    Store getStore();

    /**
     * Never null; a percentage held as a BigDecimal.
     */
    @NotNull
    BigDecimal getNdsPercent();

    /**
     * Количество
     */
    @NotNull
    BigDecimal getAmount();

}
