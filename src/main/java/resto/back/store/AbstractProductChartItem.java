/*
 * An abstract ordered entity for one ingredient line of a chart: a product plus three quantities,
 * gross, middle and output, stored in the product's units. Each quantity also has a weight getter
 * and setter that convert through the product's unit weight. Weight is units × unitWeight, and
 * units are weight ÷ unitWeight. The fields percent1 and percent2 are declared obsolete via the
 * class annotation.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OrderedHibernateEntity;
import resto.db.hibernate.Property;
import resto.utils.DecimalUtils;

@MappedSuperclass
@AccessType("field")
@ObsoleteFields({"percent1", "percent2"})
public abstract class AbstractProductChartItem<TChart extends AbstractProductChart<TItem>, TItem extends AbstractProductChartItem<TChart, TItem>> extends OrderedHibernateEntity {
    // Property handle bound to the field name "product".
    public static final Property<Product> PRODUCT = new Property<Product>("product");

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Column(length = 64)
    @org.jetbrains.annotations.NotNull
    protected Product product;

    /**
     * Брутто
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal amountIn;

    // Middle quantity, stored in product units like amountIn and amountOut.
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal amountMiddle;

    /**
     * Выход
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal amountOut;

    @ConstructorWithoutArgs
    protected AbstractProductChartItem() {
    }

    // Arguments come in the order out, in, product, middle, which is not the field order, so
    // callers must keep the positions straight.
    protected AbstractProductChartItem(Guid id, double sortWeight, @org.jetbrains.annotations.NotNull BigDecimal out,
                                       @org.jetbrains.annotations.NotNull BigDecimal in,
                                       @org.jetbrains.annotations.NotNull Product product,
                                       @org.jetbrains.annotations.NotNull BigDecimal middle) {
        super(id, sortWeight);
        this.amountOut = out;
        this.amountIn = in;
        this.product = product;
        this.amountMiddle = middle;
    }

    @org.jetbrains.annotations.NotNull
    public abstract TChart getChart();

    protected abstract void setChart(@org.jetbrains.annotations.NotNull TChart chart);

    @org.jetbrains.annotations.NotNull
    protected BigDecimal toAmountWeight(@org.jetbrains.annotations.NotNull BigDecimal amountUnit) {
        // Multiplies with the default decimal strategy. Example: 2 units of a product with unit
        // weight 0.5 give weight 1.0.
        return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(amountUnit, product.getUnitWeight());
    }

    @org.jetbrains.annotations.NotNull
    protected BigDecimal toAmountUnit(@org.jetbrains.annotations.NotNull BigDecimal amountWeight) {
        // A zero weight or a zero unit weight returns the input unchanged, which avoids division
        // by zero. With unit weight 0, a weight of 3 is stored as 3 units. Otherwise the value is
        // divided with the assembly-chart strategy: weight 1.0 with unit weight 0.5 gives 2 units.
        if (DecimalUtils.isZero(amountWeight) || DecimalUtils.isZero(product.getUnitWeight())) {
            return amountWeight;
        }
        return DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.divide(amountWeight, product.getUnitWeight());
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    /**
     * Брутто
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountInWeight() {
        return toAmountWeight(amountIn);
    }

    public void setAmountInWeight(@org.jetbrains.annotations.NotNull BigDecimal amountInWeight) {
        // Stores the converted unit amount, so getAmountInWeight returns the value converted back
        // rather than the exact argument.
        this.amountIn = toAmountUnit(amountInWeight);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountIn() {
        return amountIn;
    }

    public void setAmountIn(@org.jetbrains.annotations.NotNull BigDecimal amountIn) {
        this.amountIn = amountIn;
    }

    /**
     * Условный выход
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountMiddleWeight() {
        return toAmountWeight(amountMiddle);
    }

    public void setAmountMiddleWeight(@org.jetbrains.annotations.NotNull BigDecimal amountMiddleWeight) {
        // Converts the weight to units through toAmountUnit before storing it, just as the gross
        // setter does.
        this.amountMiddle = toAmountUnit(amountMiddleWeight);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountMiddle() {
        return amountMiddle;
    }

    public void setAmountMiddle(@org.jetbrains.annotations.NotNull BigDecimal amountMiddle) {
        this.amountMiddle = amountMiddle;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountOutWeight() {
        return toAmountWeight(amountOut);
    }

    public void setAmountOutWeight(@org.jetbrains.annotations.NotNull BigDecimal amountOutWeight) {
        // The output weight is converted to units before it is stored in amountOut.
        this.amountOut = toAmountUnit(amountOutWeight);
    }

    /**
     * Выход
     */

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountOut() {
        return amountOut;
    }

    public void setAmountOut(@org.jetbrains.annotations.NotNull BigDecimal amountOut) {
        this.amountOut = amountOut;
    }

    @Override
    protected String toStringOverride() {
        // Appends the gross unit amount and the product name, so product must not be null when
        // this is called.
        return super.toStringOverride() + ' ' + amountIn + 'x' + product.getName();
    }
}
