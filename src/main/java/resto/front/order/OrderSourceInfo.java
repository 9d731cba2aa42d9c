/*
 * Embeddable value naming the order an entity came from, by id and number. With field access, the
 * inherited orderId and orderNum are stored in the columns sourceOrderId and sourceOrderNum.
 */
package resto.front.order;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

@DataClassEntityField
@MappedSuperclass
@Embeddable
@AccessType("field")
@AttributeOverrides(value = {
        @AttributeOverride(name = "orderId", column = @Column(name = "sourceOrderId")),
        @AttributeOverride(name = "orderNum", column = @Column(name = "sourceOrderNum"))
})
public class OrderSourceInfo extends OrderGroupSourceInfo {

    @ConstructorWithoutArgs
    protected OrderSourceInfo() {
    }

    // orderId is marked not null, and both values go straight to the superclass.
    public OrderSourceInfo(@NotNull Guid orderId, int orderNum) {
        super(orderId, orderNum);
    }
}
