/*
 * Read-only summary of one integrated production order. It bundles its date, an optional order
 * blank id, the receiving department and a ConsolidatedOrderStatus.
 */
package resto.chain.production;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class IntegratedProductionOrder {

    private Date date;

    /**
     * May be null when the order is not tied to an order blank.
     */
    @Nullable
    private Guid orderBlankId;

    private DepartmentEntity departmentTo;
    private ConsolidatedOrderStatus status;

    protected IntegratedProductionOrder() {
    }

    public IntegratedProductionOrder(@NotNull Date date, @Nullable Guid orderBlankId,
                                     @NotNull DepartmentEntity departmentTo, @NotNull ConsolidatedOrderStatus status) {
        // The date is copied through DateUtils, so later changes to the caller's Date object do
        // not alter this order.
        this.date = DateUtils.copyDate(date);
        this.orderBlankId = orderBlankId;
        this.departmentTo = departmentTo;
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    @Nullable
    public Guid getOrderBlankId() {
        return orderBlankId;
    }

    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    public ConsolidatedOrderStatus getStatus() {
        return status;
    }
}
