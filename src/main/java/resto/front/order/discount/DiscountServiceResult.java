/*
 * Result returned by the service's add and update operations: the id of the affected type or
 * period, a message (the service passes the entity's name) and a success flag.
 */
package resto.front.order.discount;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class DiscountServiceResult {
    private Guid discountTypeId;

    /**
     * Defaults to true, so the two-argument constructor reports success.
     */
    private boolean success = true;

    private String message;

    protected DiscountServiceResult() {
    }

    protected DiscountServiceResult(Guid discountTypeId, String message, boolean success) {
        this.discountTypeId = discountTypeId;
        this.message = message;
        this.success = success;
    }

    protected DiscountServiceResult(Guid discountTypeId, String message) {
        this.discountTypeId = discountTypeId;
        this.message = message;
    }

    public Guid getDiscountTypeId() {
        return discountTypeId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
