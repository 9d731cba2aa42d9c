/*
 * Stores the group request that an order belonged to. Outside callers build it through from(),
 * which converts an OrderGroupInfo or yields null.
 */
package resto.front.order.pastorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.order.OrderGroupInfo;

/**
 * Информация о групповой заявке, для которой был сделан заказ, соответствующий чеку, включающему эту информацию.
 */
@DataClass
public class PastOrderGroupInfo extends PastOrderGroupSourceInfo {

    @ConstructorWithoutArgs
    protected PastOrderGroupInfo() {
    }

    private PastOrderGroupInfo(@NotNull Guid orderId, int orderNum) {
        super(orderId, orderNum);
    }

    @Nullable
    public static PastOrderGroupInfo from(@Nullable OrderGroupInfo orderGroupInfo) {
        // Returns null rather than a half-filled object when the source, its order id or its order
        // number is missing. For example, an OrderGroupInfo with an id but a null number gives
        // null.
        if (orderGroupInfo == null || orderGroupInfo.getOrderId() == null || orderGroupInfo.getOrderNum() == null) {
            return null;
        }
        // getOrderNum is unboxed to int here; the check above keeps it from being null.
        return new PastOrderGroupInfo(orderGroupInfo.getOrderId(), orderGroupInfo.getOrderNum());
    }

}
