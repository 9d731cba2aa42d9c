/*
 * Report row for one product holding amount, price and amountWO, set only through the
 * four-argument constructor; there are no setters, and the no-argument constructor leaves all four
 * fields null.
 */
package resto.back.store;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public class InvoiceReportItem {
    private Product product;
    private BigDecimal amount, price, amountWO;

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getAmountWO() {
        return amountWO;
    }

    public InvoiceReportItem() {
    }

    public InvoiceReportItem(Product product, BigDecimal amount, BigDecimal price, BigDecimal amountWO) {
        this.product = product;
        this.amount = amount;
        this.price = price;
        this.amountWO = amountWO;
    }
}
