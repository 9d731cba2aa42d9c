/*
 * Value base for a reference to a group's order, identified by order id and number from
 * subclasses; equality, hashing and the debug string rest on those two getters.
 */
package resto.front.order;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public abstract class AbstractOrderGroupSourceInfo {
    public abstract Guid getOrderId();
    public abstract Integer getOrderNum();

    /**
     * The exact class must match, so different subclasses holding the same id and number stay
     * unequal; null getters compare equal to nulls.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractOrderGroupSourceInfo that = (AbstractOrderGroupSourceInfo) o;
        return Objects.equals(getOrderNum(), that.getOrderNum()) &&
                Objects.equals(getOrderId(), that.getOrderId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOrderId(), getOrderNum());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("orderId", getOrderId())
                .add("orderNum", getOrderNum())
                .toString();
    }
}
