/*
 * Lists the states of one order line; EdiOrderItem starts and resets lines at NOT_CONFIRMED.
 */
package resto.edi.documents;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum EdiOrderItemStatus {
    /**
     * Не подтвержден
     */
    NOT_CONFIRMED,
    /**
     * Изменен
     */
    CHANGED,
    /**
     * Принят
     */
    ACCEPTED,
    /**
     * Отклонен
     */
    REJECTED
}
