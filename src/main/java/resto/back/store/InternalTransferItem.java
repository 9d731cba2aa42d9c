/*
 * Links one product line of a store transfer to its parent document. Its transfer field is the
 * owning side of that relation, and its column is indexed.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

@Entity
@AccessType("field")
@TableIndexes(
        @TableIndex(columnNames = "transfer_id")
)
public class InternalTransferItem extends AbstractProductWithUnitDocumentItem {

    /**
     * Must be set at construction, because the parent's item list is mapped by this field.
     */
    @ManyToOne
    @NotNull
    private InternalTransfer transfer;

    protected InternalTransferItem() {
    }

    public InternalTransferItem(final InternalTransfer transfer, final int num, final Product product, final BigDecimal amount, final MeasureUnit amountUnit) {
        // Lines built this way belong to no container.
        this(transfer, num, product, amount, amountUnit, null);
    }

    public InternalTransferItem(final InternalTransfer transfer, final int num, final Product product, final BigDecimal amount, final MeasureUnit amountUnit, @Nullable Guid containerId) {
        super(num, product, amount, amountUnit, containerId);
        this.transfer = transfer;
    }

    public InternalTransfer getTransfer() {
        return transfer;
    }

}
