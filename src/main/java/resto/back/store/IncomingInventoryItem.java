/*
 * Inventory line stored with discriminator value "SECOND" in the AbstractIncomingInventoryItem
 * hierarchy and linked many-to-one to its IncomingInventory. toFirstStep builds an
 * IncomingInventoryFirstStepItem, stored as "FIRST", from the same values.
 * IncomingInventoryFirstStepItem.toSecondStep performs the reverse conversion.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("SECOND")
public class IncomingInventoryItem extends AbstractIncomingInventoryItem {
    @ManyToOne
    private IncomingInventory inventory;

    /**
     * No-argument constructor for the persistence layer. It leaves inventory and all inherited
     * fields unset.
     */
    protected IncomingInventoryItem() {
    }

    public IncomingInventoryItem(
            IncomingInventory inventory,
            int num,
            Integer recalculationNumber,
            Product product,
            MeasureUnit unit,
            BigDecimal count,
            BigDecimal amount,
            InventoryItemStatus status,
            String comment) {
        super(num, recalculationNumber, product, unit, count, amount, status, comment);
        this.inventory = inventory;
    }

    public IncomingInventory getInventory() {
        return inventory;
    }

    public void setInventory(IncomingInventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Returns a new first-step entity that has the same inventory, number, recalculation number,
     * product, unit, count, amount, status and comment. The new entity is not persisted here, and
     * this item stays unchanged.
     */
    public IncomingInventoryFirstStepItem toFirstStep() {
        return new IncomingInventoryFirstStepItem(
                getInventory(),
                getNum(),
                getRecalculationNumber(),
                getProduct(),
                getUnit(),
                getCount(),
                getAmount(),
                getStatus(),
                getComment()
        );
    }
}
