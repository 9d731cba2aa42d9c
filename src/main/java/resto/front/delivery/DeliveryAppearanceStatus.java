/*
 * Lists the order states that can each have their own appearance setting, from unprocessed through
 * closed or cancelled.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryAppearanceStatus {
    UNPROCESSED,
    UNCONFIRMED,
    WAIT_COOKING,
    READY_FOR_COOKING,
    COOKING_STARTED,
    COOKING_COMPLETED,
    WAITING,
    ON_WAY,
    DELIVERED,
    CLOSED,
    CANCELLED
}
