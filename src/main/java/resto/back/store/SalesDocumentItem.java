/*
 * Stored line of a sales document that adds a splitVat flag, exposed through WithSplitVat, to the
 * assembly-writeoff outgoing item. The constructor passes product, size, amount factor, store,
 * price, amounts, units and container id to the base item, then sets the discount sum as a
 * separate step.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultBool;
import resto.db.Guid;

@Entity
@AccessType("field")
public class SalesDocumentItem extends AbstractAssemblyWriteoffOutgoingItem<SalesDocument> implements WithSplitVat {

    /**
     * Whether the line's VAT is split; new items start with false.
     */
    @DefaultBool(false)
    private boolean splitVat;

    protected SalesDocumentItem() {
    }

    public SalesDocumentItem(SalesDocument invoice,
                             int num,
                             Product product,
                             @Nullable ProductSize productSize,
                             @NotNull BigDecimal amountFactor,
                             Store store,
                             @NotNull BigDecimal price,
                             @NotNull BigDecimal amount,
                             BigDecimal sum,
                             BigDecimal discountSum,
                             MeasureUnit priceUnit,
                             MeasureUnit amountUnit,
                             @Nullable Guid containerId) {
        super(num, product, productSize, amountFactor, store, price, amount, sum, priceUnit, amountUnit, containerId, invoice);
        // Discount is applied after the base constructor, which does not take it as a parameter.
        setDiscountSum(discountSum);
    }

    @Override
    public boolean isSplitVat() {
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }
}
