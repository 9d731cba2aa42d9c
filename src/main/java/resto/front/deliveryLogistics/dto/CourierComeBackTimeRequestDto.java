/*
 * Carries the input for estimating courier return times: a map pairing each courier with an order,
 * plus the terminal address as a string. Map keys are unique under CourierDto's equals, so a
 * courier appears with only one order per request.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public class CourierComeBackTimeRequestDto {
    /**
     * Both NotNull annotations apply: Hibernate Validator rejects a null map at validation time,
     * but an empty map passes.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CourierDto, OrderDto> couriersWithOrder;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String terminalAddress;

    public CourierComeBackTimeRequestDto() {
    }

    public CourierComeBackTimeRequestDto(@org.jetbrains.annotations.NotNull Map<CourierDto, OrderDto> couriersWithOrder,
                                         @org.jetbrains.annotations.NotNull String terminalAddress) {
        this.couriersWithOrder = couriersWithOrder;
        this.terminalAddress = terminalAddress;
    }

    @org.jetbrains.annotations.NotNull
    public Map<CourierDto, OrderDto> getCouriersWithOrder() {
        return couriersWithOrder;
    }

    public void setCouriersWithOrder(@org.jetbrains.annotations.NotNull Map<CourierDto, OrderDto> couriersWithOrder) {
        this.couriersWithOrder = couriersWithOrder;
    }

    @org.jetbrains.annotations.NotNull
    public String getTerminalAddress() {
        return terminalAddress;
    }

    public void setTerminalAddress(@org.jetbrains.annotations.NotNull String terminalAddress) {
        this.terminalAddress = terminalAddress;
    }
}
