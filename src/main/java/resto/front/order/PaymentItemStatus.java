/*
 * Lifecycle states of a payment line. PaymentItem starts every line at NEW.
 */
package resto.front.order;

import resto.db.DataClass;

@DataClass
public enum PaymentItemStatus {
    NEW,
    PROCESSING,
    NEED_APPROVE,
    PROCESSED,
    PRINTING,
    PRINTED,
    CANCELLING,
    STORNING,
    STORNED,
    DELETED,
    FAILED;

    /**
     * Возвращает имя статуса.
     */
    public String getName() {
        return toString();
    }
}
