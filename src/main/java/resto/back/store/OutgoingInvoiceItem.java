/*
 * Defines a line of an outgoing invoice; the assembly/writeoff base class receives and keeps the
 * product, store, price, amount and unit data, and this class only adds setting the supplier
 * product before the price without VAT is recomputed.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

/**
 * Позиция расходной накладной.
 */
@Entity
@AccessType("field")
public class OutgoingInvoiceItem extends AbstractAssemblyWriteoffOutgoingItem<OutgoingInvoice> {

    /**
     * Empty no-argument constructor for persistence; fields stay unset until loading fills them.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected OutgoingInvoiceItem() {
    }

    public OutgoingInvoiceItem(OutgoingInvoice invoice,
                               int num,
                               Product product,
                               @Nullable ProductSize productSize,
                               @NotNull BigDecimal amountFactor,
                               Store store,
                               @NotNull BigDecimal price,
                               @NotNull BigDecimal amount,
                               @Nullable BigDecimal sum,
                               MeasureUnit priceUnit,
                               MeasureUnit amountUnit,
                               @Nullable Guid containerId,
                               @Nullable Product supplierProduct) {
        // The invoice is passed last as the owning document; sum may be null here, while price and
        // amount are required.
        super(num, product, productSize, amountFactor, store, price, amount, sum, priceUnit, amountUnit, containerId, invoice);
        // Товар поставщика задаётся после базовых полей, поэтому цена без НДС пересчитывается повторно.
        setSupplierProduct(supplierProduct);
        recomputeAndUpdatePriceWithoutNds();
    }
}
