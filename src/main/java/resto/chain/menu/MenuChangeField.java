/*
 * An immutable value for one menu change in one department: a product with an optional size, an
 * included flag and a price. Every field is final and is set only through the constructors.
 * toString lists all five fields through Guava's MoreObjects helper.
 */
package resto.chain.menu;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;

@DataClass
public class MenuChangeField {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product product;
    /**
     * The size may be null; only product and department carry NotNull marks.
     */
    private final ProductSize productSize;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final DepartmentEntity department;
    /**
     * The constructors do not link included and price, so any combination of a null price and
     * either flag value is stored as given.
     */
    private final boolean included;
    private final BigDecimal price;

    /**Пустой конструктор для вставки в компилированный код через hibernate. Не использовать!**/
    protected MenuChangeField() {
        // Each final field must be assigned in every constructor, so the framework constructor
        // sets the object fields to null and included to false.
        product = null;
        productSize = null;
        department = null;
        included = false;
        price = null;
    }

    public MenuChangeField(@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull DepartmentEntity department, boolean included, BigDecimal price) {
        // Delegates to the full constructor with a null productSize, for a change that names the
        // product without a size.
        this(product, null, department, included, price);
    }

    public MenuChangeField(@org.jetbrains.annotations.NotNull Product product, ProductSize productSize, @org.jetbrains.annotations.NotNull DepartmentEntity department, boolean included, BigDecimal price) {
        this.product = product;
        this.productSize = productSize;
        this.department = department;
        this.included = included;
        this.price = price;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public boolean isIncluded() {
        return included;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("product", product)
                .add("productSize", productSize)
                .add("department", department)
                .add("included", included)
                .add("price", price)
                .toString();
    }
}
