/*
 * Lists the delivery lifecycle statuses with fixed ids 1 to 7 and groups the closed ones.
 */
package resto.front.delivery;

import java.util.EnumSet;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DeliveryStatus implements LocalizableName {
    NEW(1, "Новая"),
    WAITING(2, "Ждет отправки"),
    ON_WAY(3, "В пути"),
    CLOSED(4, "Закрыта"),
    CANCELLED(5, "Отменена"),
    DELIVERED(6, "Доставлена"),
    UNCONFIRMED(7, "Не подтверждена");

    /**
     * Holds only CLOSED and CANCELLED; DELIVERED is not in it, so a delivered order does not count
     * as closed here.
     */
    public static final EnumSet<DeliveryStatus> CLOSED_STATUSES = EnumSet.of(CLOSED, CANCELLED);

    private final int id;

    DeliveryStatus(int id, String name) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
