package resto.front.deliveryLogistics.data;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * Ошибка сервиса логистики по отдельному заказу.
 */
public class OrderError {
    /**
     * Getters only. An unset errorCode reads as 0 and an unset error as null.
     */
    private Guid orderId;
    @Nullable private String error;
    /** Код ошибки, см. {@link OrderErrorType} */
    private int errorCode;

    public Guid getOrderId() {
        return orderId;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
