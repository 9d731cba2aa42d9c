/*
 * Carries the input for assigning couriers to orders: the available couriers, the orders to place
 * and the terminal address as a string. It is filled either by the three-argument constructor or
 * by the no-arg constructor followed by the setters.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Collection;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public class AssignCouriersToOrdersRequestDto {
    /**
     * Each field carries two NotNull annotations. The Hibernate Validator one is checked when the
     * object is validated, while the JetBrains one only informs static analysis. After the no-arg
     * constructor all three fields are null and would fail validation until they are set.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<CourierDto> couriers;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<OrderDto> orders;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String terminalAddress;

    public AssignCouriersToOrdersRequestDto() {
    }

    /**
     * Stores the given collections by reference, so changes the caller makes to them afterwards
     * show up in this request.
     */
    public AssignCouriersToOrdersRequestDto(@org.jetbrains.annotations.NotNull Collection<CourierDto> couriers,
                                            @org.jetbrains.annotations.NotNull Collection<OrderDto> orders,
                                            @org.jetbrains.annotations.NotNull String terminalAddress) {
        this.couriers = couriers;
        this.orders = orders;
        this.terminalAddress = terminalAddress;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<CourierDto> getCouriers() {
        return couriers;
    }

    public void setCouriers(@org.jetbrains.annotations.NotNull Collection<CourierDto> couriers) {
        this.couriers = couriers;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<OrderDto> getOrders() {
        return orders;
    }

    public void setOrders(@org.jetbrains.annotations.NotNull Collection<OrderDto> orders) {
        this.orders = orders;
    }

    @org.jetbrains.annotations.NotNull
    public String getTerminalAddress() {
        return terminalAddress;
    }

    public void setTerminalAddress(@org.jetbrains.annotations.NotNull String terminalAddress) {
        this.terminalAddress = terminalAddress;
    }
}
