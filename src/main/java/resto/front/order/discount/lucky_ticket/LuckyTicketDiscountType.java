/*
 * Discount type for Lucky Ticket. It reports itself as a discount named "LuckyTicket" and gets its
 * driver from LuckyTicketService.
 */
package resto.front.order.discount.lucky_ticket;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.IDiscountDriver;

/**
 * Тип "Лаки Тикета"
 */
@DataClass
public class LuckyTicketDiscountType extends DiscountType {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected LuckyTicketDiscountType() {
    }

    public LuckyTicketDiscountType(Guid id, String name) {
        super(id, name);
    }

    @Override
    public boolean isDiscount() {
        return true;
    }

    @Override
    public IDiscountDriver getDriver() {
        // An IllegalStateException from the service is turned into null, so callers of getDriver
        // must handle null while the device is not initialized.
        try {
            return LuckyTicketService.getLuckyTicketDiscountDevice();
        } catch(IllegalStateException ex){
            // устройство не инициализировано
            return null;
        }
    }

    @Override
    public String getTypeName() {
        return "LuckyTicket";
    }

}
