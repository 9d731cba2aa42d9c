/*
 * Lists the two methods a LuckyTicket payment item can use, CREDIT and POINTS.
 */
package resto.front.order.discount.lucky_ticket;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum LuckyTicketPaymentMethod {
    CREDIT,
    POINTS
}
