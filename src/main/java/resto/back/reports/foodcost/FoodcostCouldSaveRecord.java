/*
 * Holds one row of the "could save" result. A row has a product and the suppliers it was actually
 * bought from, with its purchased amount and average purchase price. It also holds the recommended
 * supplier, the average price with that supplier's prices applied, and the possible economy. The
 * product group and main unit are read from the product at construction, and every field is final
 * and read through getters.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.front.User;

@SuppressWarnings("WeakerAccess")
@DataClass
public class FoodcostCouldSaveRecord {

    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final Product product;

    /**
     * Taken from product.getParent() and may be null.
     */
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @Nullable
    private final ProductGroup group;

    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final MeasureUnit mainUnit;

    /**
     * Stored by reference. FoodcostCouldSaveDataBuilder passes either the set collected for the
     * product during the real pass or a new empty set.
     */
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final Set<User> currentSuppliers;

    @org.hibernate.validator.NotNull
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final BigDecimal purchaseAmount;

    @org.hibernate.validator.NotNull
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final BigDecimal averagePurchasePrice;

    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final User supplier;

    @org.hibernate.validator.NotNull
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final BigDecimal supplierAveragePrice;

    @org.hibernate.validator.NotNull
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final BigDecimal possibleEconomy;


    @ConstructorWithoutArgs
    protected FoodcostCouldSaveRecord() {
        product = null;
        group = null;
        mainUnit = null;
        currentSuppliers = null;
        purchaseAmount = null;
        averagePurchasePrice = null;
        supplier = null;
        supplierAveragePrice = null;
        possibleEconomy = null;
    }

    /**
     * group and mainUnit are derived by calling methods on product, so product must not be null
     * here.
     */
    public FoodcostCouldSaveRecord(@NotNull Product product,
                                   @NotNull Set<User> currentSuppliers,
                                   @NotNull BigDecimal purchaseAmount,
                                   @NotNull BigDecimal averagePurchasePrice,
                                   @NotNull User supplier,
                                   @NotNull BigDecimal supplierAveragePrice,
                                   @NotNull BigDecimal possibleEconomy) {
        this.product = product;
        this.currentSuppliers = currentSuppliers;
        this.group = product.getParent();
        this.mainUnit = product.getMainUnit();
        this.purchaseAmount = purchaseAmount;
        this.averagePurchasePrice = averagePurchasePrice;
        this.supplier = supplier;
        this.supplierAveragePrice = supplierAveragePrice;
        this.possibleEconomy = possibleEconomy;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductGroup getGroup() {
        return group;
    }

    @NotNull
    public MeasureUnit getMainUnit() {
        return mainUnit;
    }

    @NotNull
    public BigDecimal getPurchaseAmount() {
        return purchaseAmount;
    }

    @NotNull
    public BigDecimal getAveragePurchasePrice() {
        return averagePurchasePrice;
    }

    @NotNull
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public BigDecimal getSupplierAveragePrice() {
        return supplierAveragePrice;
    }

    @NotNull
    public BigDecimal getPossibleEconomy() {
        return possibleEconomy;
    }

    @NotNull
    public Set<User> getCurrentSuppliers() {
        return currentSuppliers;
    }
}
