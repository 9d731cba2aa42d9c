package resto.back.sales;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * Объекты учета сотрудника, стимулирующего продажи
 */
public interface IncentiveBase extends SessionBase, OrderBase {

    /**
     * Narrows OrderBase, because incentive records always belong to an order and so the id is
     * never null.
     */
    @Override
    @NotNull Guid getOrderId();
}
