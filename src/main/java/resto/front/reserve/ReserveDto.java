package resto.front.reserve;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Резерв (банкет) вместе с суммой внесённой по его заказу предоплаты.
 */
@DataClass
public class ReserveDto extends ReserveDeliveryDto {

    @NotNull
    private final Reserve reserve;

    // Не удалять!
    protected ReserveDto() {
        // Only this no-argument constructor leaves the @NotNull reserve null.
        this.reserve = null;
    }

    public ReserveDto(@NotNull Reserve reserve) {
        this.reserve = reserve;
    }

    @NotNull
    public Reserve getReserve() {
        return reserve;
    }
}
