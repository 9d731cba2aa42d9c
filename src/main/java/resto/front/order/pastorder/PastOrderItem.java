/*
 * One line of a past order or receipt in sales history, filled through setters. It holds the
 * product, an optional size, amount, price, the sums before and after discounts, a main-dish flag
 * and optional VAT. The two sums are set together, as are the VAT percent and VAT sum, so each
 * pair is replaced as a unit.
 */
package resto.front.order.pastorder;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.db.DataClass;

/**
 * Позиция заказа/чека из истории продаж.
 */
@DataClass
public class PastOrderItem {
    /**
     * Has no nullability mark; of the product references, only the size is declared nullable.
     */
    private Product product;
    @Nullable
    private ProductSize productSize;
    private BigDecimal amount;
    private BigDecimal price;
    /** Сумма без скидок и надбавок */
    private BigDecimal sum;
    /** Сумма со скидками и надбавками */
    private BigDecimal sumAfterDiscount;
    /** false - модификатор, проданный вместе с блюдом */
    private boolean isMainDish;
    @Nullable
    private BigDecimal vatPercent;
    @Nullable
    private BigDecimal vatSum;

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * Takes both sums in one call. For example, a sum of 500 and a sumAfterDiscount of 450 record
     * a net discount of 50.
     */
    public void setSum(BigDecimal sum, BigDecimal sumAfterDiscount) {
        this.sum = sum;
        this.sumAfterDiscount = sumAfterDiscount;
    }

    public void setIsMainDish(boolean isMainDish) {
        this.isMainDish = isMainDish;
    }

    /**
     * Both arguments may be null. Each call overwrites both values, even when only one argument is
     * non-null.
     */
    public void setVat(@Nullable BigDecimal vatPercent, @Nullable BigDecimal vatSum) {
        this.vatPercent = vatPercent;
        this.vatSum = vatSum;
    }
}
