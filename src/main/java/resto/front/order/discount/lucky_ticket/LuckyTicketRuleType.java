/*
 * Lists the two kinds of point rule that LuckyTicketPointRule.getType reports, MULTIPLICATION and
 * FIXED.
 */
package resto.front.order.discount.lucky_ticket;

import resto.db.DataClass;

@DataClass
public enum LuckyTicketRuleType {
    MULTIPLICATION,
    FIXED
}
