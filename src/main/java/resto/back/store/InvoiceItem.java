/*
 * Read contract for one invoice line: price and amount with their units, sum, NDS percent and
 * split, container ID, discount and post-discount sum; price, sum, NDS percent, discount and
 * post-discount sum are declared non-null.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface InvoiceItem extends Cloneable, ProductDocumentItem, WithNdsPercent {
    @NotNull
    BigDecimal getPrice();

    MeasureUnit getPriceUnit();

    MeasureUnit getAmountUnit();

    @NotNull
    BigDecimal getSum();

    @NotNull
    @Override
    BigDecimal getNdsPercent();

    BigDecimal getSumWithoutNds();

    BigDecimal getSumNds();

    Guid getContainerId();

    @NotNull
    BigDecimal getDiscountSum();

    @NotNull
    BigDecimal getSumAfterDiscount();
}
