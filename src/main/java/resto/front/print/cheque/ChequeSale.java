/*
 * Mutable sale line of a printed receipt, holding a name, price, amount, sum and section number,
 * with plain getters and setters. The object fields default to null. section is a primitive int
 * and defaults to 0.
 */
package resto.front.print.cheque;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Строка продажи в печатаемом чеке.
 */
@DataClass
public class ChequeSale {
    @DefaultNull
    private String name;
    @DefaultNull
    private BigDecimal price;
    @DefaultNull
    private BigDecimal amount;
    /**
     * Stored separately and never computed. For example, setting price 100 and amount 2 does not
     * set sum to 200.
     */
    @DefaultNull
    private BigDecimal sum;
    /** Номер раздела чека */
    private int section;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
