/*
 * Lists the states of an EDI order document and groups them through two predicates. isTerminal
 * marks the final states, and isConfirmedByEdiServer marks the states counted as confirmed by the
 * EDI server, which include every terminal one.
 */
package resto.edi.documents;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum EdiOrderStatus {
    /**
     * Создан
     */
    CREATED,
    /**
     * Обработан
     */
    PROCESSED,

    /**
     * Запрос на отправку
     */
    TO_SEND_REQ,

    /**
     * К отправке
     */
    TO_SEND,
    /**
     * Отправлен
     */
    SENT,
    /**
     * Подтвержден
     */
    CONFIRMED,
    /**
     * Подтвержден с изменениями
     */
    CONFIRMED_WITH_CHANGES,
    /**
     * Отгружен
     */
    DESPATCHED,
    /**
     * Выполнен
     */
    EXECUTED,
    /**
     * Отброшен
     */
    DISCARDED,
    /**
     * Запрос на отмену
     */
    CANCELED_REQ,
    /**
     * Отменен
     */
    CANCELED;

    /**
     * Only EXECUTED, DISCARDED and CANCELED return true. CANCELED_REQ does not. The switch has no
     * default, so a newly added constant returns false until it is listed here.
     */
    public boolean isTerminal() {
        switch(this) {
            case EXECUTED:
            case DISCARDED:
            case CANCELED:
                return true;
        }

        return false;
    }

    /**
     * Adds CONFIRMED, CONFIRMED_WITH_CHANGES and DESPATCHED to the terminal states. CREATED
     * through SENT, and CANCELED_REQ, fall through to false.
     */
    public boolean isConfirmedByEdiServer() {
        switch(this) {
            case EXECUTED:
            case DISCARDED:
            case CANCELED:
            case CONFIRMED:
            case CONFIRMED_WITH_CHANGES:
            case DESPATCHED:
                return true;
        }

        return false;
    }
}
