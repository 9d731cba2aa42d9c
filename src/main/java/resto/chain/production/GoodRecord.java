/*
 * Holds one numbered row of a goods listing: a product, amounts and a remainder, with the unit
 * fixed at construction. After construction it is read-only.
 */
package resto.chain.production;

import java.math.BigDecimal;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.DataClass;

@DataClass
public class GoodRecord {

    private int number;
    private Product product;
    private MeasureUnit unit;
    private BigDecimal amount;
    private BigDecimal remainder;

    protected GoodRecord() {
    }

    public GoodRecord(int number,
                      Product product,
                      BigDecimal amount,
                      BigDecimal remainder) {
        this.number = number;
        this.product = product;
        // The unit is not a parameter; it is taken from the product's main unit, so product must
        // be non-null here.
        unit = product.getMainUnit();
        this.amount = amount;
        this.remainder = remainder;
    }

    public int getNumber() {
        return number;
    }

    public Product getProduct() {
        return product;
    }

    public MeasureUnit getUnit() {
        return unit;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getRemainder() {
        return remainder;
    }
}
