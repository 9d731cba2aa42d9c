/*
 * Concrete persisted item for IndependentPriceList. It adds only constructors and a debug
 * description to the shared item state, and its table is clustered on the priceList column.
 */
package resto.back.store.pricelist;

import java.math.BigDecimal;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

@Entity
@AccessType("field")
@TableIndexes(
        @TableIndex(columnNames = "priceList", clustered = true)
)
public  class IndependentPriceListItem extends AbstractIncomingPriceListItem {
    /**
     * No-arg constructor; the base constructor still assigns a new Guid, and the remaining fields
     * are left unset.
     */
    protected IndependentPriceListItem() {
    }

    public IndependentPriceListItem(
            @NotNull Product nativeProduct,
            @NotNull Guid containerId,
            @NotNull BigDecimal costPrice,
            BigDecimal allowablePriceDeviation) {
        super(nativeProduct, containerId, costPrice, allowablePriceDeviation);
    }

    @Override
    public String toStringOverride() {
        // Adds product, container, cost price and the deleted flag to the base description.
        // allowablePriceDeviation is not included in the output.
        return String.format("%s {nativeProduct=%s, container=%s, costPrice=%s, deleted=%s}",
                super.toStringOverride(),
                getNativeProduct(),
                getContainerId(),
                getCostPrice(),
                isDeleted());
    }
}
