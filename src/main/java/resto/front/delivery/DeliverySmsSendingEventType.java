/*
 * Names the delivery events, status changes, cooking start and end, and sum change, that key the
 * per-event notification map in DeliverySmsSendingSettings.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliverySmsSendingEventType {
    ON_DELIVERY_STATUS_SET_NEW,
    ON_DELIVERY_ITEMS_COOKING_STARTED,
    ON_DELIVERY_ITEMS_COOKING_COMPLETED,
    ON_DELIVERY_STATUS_SET_WAITING,
    ON_DELIVERY_STATUS_SET_ON_WAY,
    ON_DELIVERY_STATUS_SET_CLOSED,
    ON_DELIVERY_STATUS_SET_CANCELLED,
    ON_DELIVERY_STATUS_SET_DELIVERED,
    ON_DELIVERY_STATUS_SET_UNCONFIRMED,
    ON_DELIVERY_SUM_CHANGED,
}
