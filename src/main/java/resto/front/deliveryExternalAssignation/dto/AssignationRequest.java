/*
 * Client request asking an external service to choose a delivery point. It carries a
 * courier-delivery flag, an optional address, a date kept as a string, order lines, delivery and
 * discount sums, a verification flag and an optional preselected terminal. All values are
 * read-only. Nullable ones default to null, and the item list starts empty.
 */
package resto.front.deliveryExternalAssignation.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Запрос клиента на назначение доставке точки доставки внешним сервисом.
 */
@DataClass
public class AssignationRequest {
    /**
     * A primitive boolean, so a value the client omits reads as false.
     */
    private boolean courierDelivery;
    @DefaultNull @Nullable private AssignationAddress deliveryAddress;
    /**
     * The date is kept as an unparsed string. Its format is fixed by whoever parses it.
     */
    @NotNull private String deliveryDate;
    @NotNull private List<AssignationOrderItem> orderItems = new ArrayList<>();
    @NotNull private BigDecimal deliverySum;
    @NotNull private BigDecimal discountSum;
    /**
     * Also false when the client omits it.
     */
    private boolean forVerifying;
    /**
     * Null when the client did not preselect a terminal.
     */
    @DefaultNull @Nullable private Guid selectedDeliveryTerminalId;

    public boolean isCourierDelivery() {
        return courierDelivery;
    }

    @Nullable
    public AssignationAddress getDeliveryAddress() {
        return deliveryAddress;
    }

    @NotNull
    public String getDeliveryDate() {
        return deliveryDate;
    }

    @NotNull
    public List<AssignationOrderItem> getOrderItems() {
        return orderItems;
    }

    @NotNull
    public BigDecimal getDeliverySum() {
        return deliverySum;
    }

    @NotNull
    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public boolean isForVerifying() {
        return forVerifying;
    }

    @Nullable
    public Guid getSelectedDeliveryTerminalId() {
        return selectedDeliveryTerminalId;
    }
}
