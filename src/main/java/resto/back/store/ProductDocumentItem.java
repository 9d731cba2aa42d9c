/*
 * Document item tied to one non-null product and a non-null, settable amount. Two Guava functions
 * extract either value from an item for use in collection transforms.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentItem;

public interface ProductDocumentItem extends DocumentItem {

    /**
     * Функция для преобразования в Iterable<Product> с помощью {@link com.google.common.collect.Iterables#transform(Iterable, com.google.common.base.Function)}
     */
    Function<ProductDocumentItem, Product> FUNCTION_PRODUCT = ProductDocumentItem::getProduct;

    /**
     * Counterpart of FUNCTION_PRODUCT for amounts, for example to turn a list of items into their
     * BigDecimal amounts.
     */
    Function<ProductDocumentItem, BigDecimal> FUNCTION_AMOUNT = ProductDocumentItem::getAmount;

    @NotNull
    Product getProduct();

    @NotNull
    BigDecimal getAmount();

    void setAmount(@NotNull BigDecimal amount);
}
