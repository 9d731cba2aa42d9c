/*
 * Describes one LuckyTicket payment: card track data, payment method, amount and a setter that
 * records the resulting transaction string.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.front.card_processing.MagnetTrackData;

@DataClass
public interface LuckyTicketPaymentItemInfo {
    
    MagnetTrackData getTrackData();

    LuckyTicketPaymentMethod getMethod();

    BigDecimal getAmount();

    void setLuckyTicketTransaction(String luckyTicketTransaction);

}
