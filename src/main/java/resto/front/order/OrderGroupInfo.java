/*
 * Embeddable reference to an order group by order id and number, inheriting both fields and their
 * mapping and storing them in columns groupOrderId and groupOrderNum.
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
@MappedSuperclass // Ничего не сохраняет, но важны аннотации для полей, которые наследуем
@Embeddable
@AccessType("field")
@AttributeOverrides({
        @AttributeOverride(name = "orderId", column = @Column(name = "groupOrderId")),
        @AttributeOverride(name = "orderNum", column = @Column(name = "groupOrderNum"))
})
public class OrderGroupInfo extends OrderGroupSourceInfo {
    @ConstructorWithoutArgs
    protected OrderGroupInfo() { }

    // Builds a filled reference; the protected no-arg constructor leaves id null and number -1.
    public OrderGroupInfo(@NotNull Guid orderId, int orderNum) {
        super(orderId, orderNum);
    }
}
