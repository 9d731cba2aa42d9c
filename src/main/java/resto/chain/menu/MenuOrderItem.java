/*
 * An immutable holder for one ordered product, its size and the price for the price load file. The
 * fields are set once by the public constructor and read through getters. It has no equals
 * override, so instances compare by identity, unlike MenuOrder.
 */
package resto.chain.menu;

import java.math.BigDecimal;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.db.DataClass;

/**
 * Объект заказа меню для подразделения.
 */
@DataClass
public class MenuOrderItem {
    /**
     * Товар для заказа.
     */
    private final Product product;

    /**
     * Размер, заказываемого товара.
     */
    private final ProductSize productSize;

    /**
     * Цена для файла загрузки цен.
     */
    private final BigDecimal price;

    /**
     * Конструктор для Hibernate.
     */
    protected MenuOrderItem() {
        // The final fields must be assigned, so the Hibernate constructor sets all three to null.
        this.product = null;
        this.productSize = null;
        this.price = null;
    }


    /**
     * None of the arguments is checked, so a null size or price is stored as given.
     */
    public MenuOrderItem(final Product product, final ProductSize productSize, final BigDecimal price) {
        this.product = product;
        this.productSize = productSize;
        this.price = price;
    }

    public Product getProduct() {
        return product;
    }

    public ProductSize getProductSize() {
        return productSize;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
