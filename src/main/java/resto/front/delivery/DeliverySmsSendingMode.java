/*
 * Chooses how delivery notifications are sent, SMS only, push only, or a mode combining both, each
 * constant with a fixed id from 0 to 2.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DeliverySmsSendingMode implements LocalizableName {
    SMS_ONLY(0, "Sms уведомления"),
    PUSH_ONLY(1, "Push уведомления"),
    PUSH_OR_SMS(2, "Push уведомления и Sms уведомления, если Push не удался");

    private final int id;

    DeliverySmsSendingMode(int id, String name) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
