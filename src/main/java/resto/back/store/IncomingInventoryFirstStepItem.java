/*
 * Inventory line stored with discriminator value "FIRST" in the AbstractIncomingInventoryItem
 * hierarchy and linked many-to-one to its IncomingInventory. toSecondStep builds an
 * IncomingInventoryItem, stored as "SECOND", from the same values.
 * IncomingInventoryItem.toFirstStep performs the reverse conversion.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("FIRST")
public class IncomingInventoryFirstStepItem extends AbstractIncomingInventoryItem {
    @ManyToOne
    private IncomingInventory inventory;

    /**
     * No-argument constructor for the persistence layer. It leaves inventory and all inherited
     * fields unset.
     */
    protected IncomingInventoryFirstStepItem() {
    }

    public IncomingInventoryFirstStepItem(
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
     * Returns a new second-step entity that has the same inventory, number, recalculation number,
     * product, unit, count, amount, status and comment. The new entity is not persisted here, and
     * this item stays unchanged.
     */
    public IncomingInventoryItem toSecondStep() {
        return new IncomingInventoryItem(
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
