/*
 * Read access to the card secret and percent of a Lucky Ticket discount, plus read and write
 * access to its transaction text.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public interface LuckyTicketDiscountInfo {
    String getCardSecret();
    BigDecimal getPercent();

    void setLuckyTicketTransaction(String transaction);
    String getLuckyTicketTransaction();
}
