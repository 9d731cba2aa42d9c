/*
 * Sale item stored in the SaleItem hierarchy under discriminator "BAN", adding one indexed
 * reserveId column that links the row to a reserve by its Guid.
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
@DiscriminatorValue("BAN")
@TableIndexes(@TableIndex(columnNames = {"reserveId"}))
public class BanquetSaleItem extends SaleItem {
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid reserveId;
    // Query handle for criteria lookups; its string must stay equal to the reserveId field name,
    // or queries built from it stop matching the column.
    public static final Property<Guid> RESERVE_ID = new Property<>("reserveId");

    @ConstructorWithoutArgs(publicInSharp = true)
    protected BanquetSaleItem() {
    }

    public Guid getReserveId() {
        return reserveId;
    }

    public void setReserveId(Guid reserveId) {
        this.reserveId = reserveId;
    }
}
