/*
 * Package-private holder of the order id and number behind the abstract getters; fields are final,
 * set only in constructors.
 */
package resto.front.order;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

@DataClassEntityField
@MappedSuperclass // Ничего не сохраняет, но важны аннотации для полей, которые наследуем
abstract class OrderGroupSourceInfo extends AbstractOrderGroupSourceInfo {
    /**
     * Mapped through the custom GuidType Hibernate type.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private final Guid orderId;

    @Nullable
    private final Integer orderNum;

    @ConstructorWithoutArgs
    protected OrderGroupSourceInfo() {
        // An empty instance has a null id but orderNum -1, not null, so two empty instances of the
        // same class compare equal.
        orderId = null;
        orderNum = -1;
    }

    protected OrderGroupSourceInfo(@NotNull Guid orderId, int orderNum) {

        this.orderId = orderId;
        this.orderNum = orderNum;
    }

    @Nullable
    @Override
    public Guid getOrderId() {
        return orderId;
    }

    @Nullable
    @Override
    public Integer getOrderNum() {
        return orderNum;
    }
}
