/*
 * Data record describing one store transaction: the store, the product, the amount and sum moved,
 * and the total amount before the transaction. Values are set only through the constructor, since
 * the class has no setters.
 */
package resto.back.store;

import java.math.BigDecimal;

import resto.db.DataClass;

/**
 * Инфо о складской транзакции
 */
@DataClass
public class StoreTransactionInfo {
    private Store store;
    private Product product;
    private BigDecimal amount;
    private BigDecimal sum;
    private BigDecimal totalAmountBefore;

    /**
     * Leaves every field null; with no setters the instance cannot be filled through this class.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected StoreTransactionInfo() {
    }

    public StoreTransactionInfo(Store store, Product product, BigDecimal amount, BigDecimal sum, BigDecimal totalAmountBefore) {
        this.store = store;
        this.product = product;
        this.amount = amount;
        this.sum = sum;
        this.totalAmountBefore = totalAmountBefore;
    }

    public Store getStore() {
        return store;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getTotalAmountBefore() {
        return totalAmountBefore;
    }
}
