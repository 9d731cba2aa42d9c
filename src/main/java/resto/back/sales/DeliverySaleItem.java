/*
 * A sale item that also records which delivery it belongs to. It is persisted as a SaleItem row
 * marked with discriminator value DEL. The deliveryId column is indexed, so looking up the sale
 * items of one delivery can use that index.
 */
package resto.back.sales;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;

@Entity
@AccessType("field")
@DiscriminatorValue("DEL")
@TableIndexes({
        @TableIndex(columnNames = "deliveryId")
})
public class DeliverySaleItem extends SaleItem {

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid deliveryId;

    // No-arg constructor for the persistence layer; deliveryId stays null until setDeliveryId is
    // called.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected DeliverySaleItem(){}

    public Guid getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(Guid deliveryId) {
        this.deliveryId = deliveryId;
    }

    // Names the deliveryId field, so queries can refer to it without a string literal.
    public static final Property<Guid> DELIVERY_ID = new Property<>("deliveryId");
}
