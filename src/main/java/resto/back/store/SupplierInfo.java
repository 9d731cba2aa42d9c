/*
 * Links one supplier (a User) to a native Product and a container id, and optionally to the
 * supplier's own product, a unit cost price and an allowable price deviation. The entity is
 * persisted and annotated as a root cached entity loaded by PersistedEntityLoader, and its mutable
 * fields are marked Updatable. The two static Guava Functions project a record onto its supplier
 * or native product for use in collection transforms. The three-argument constructor assigns a
 * fresh Guid and the required links, and validate rejects a native product of type OUTER.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Информация о товаре поставщика и его соотношении с
 * конкретным родным товаром и контейнером
 */
@DataClass
@RootCachedEntity(loader=PersistedEntityLoader.class)
public class SupplierInfo extends PersistedEntity implements Validatable {
    /**
     * Функция, позволяющая получить поставщика из SupplierInfo
     */
    public static final Function<SupplierInfo, User> FUNCTION_SUPPLIER =
        new Function<SupplierInfo, User>() {

            // Reads the supplier straight from the record, so callers can map a collection of
            // SupplierInfo to the set of suppliers involved.
            @Override
            public User apply(SupplierInfo supplierProduct) {
                return supplierProduct.getSupplier();
            }
        };
    
    /**
     * Функция, позволяющая получить продукт из SupplierInfo
     */
    public static final Function<SupplierInfo, Product> FUNCTION_NATIVE_PRODUCT =
        new Function<SupplierInfo, Product>() {

            // Same projection as FUNCTION_SUPPLIER, but onto the native product the supplier's
            // item corresponds to.
            @Override
            public Product apply(SupplierInfo supplierProduct) {
                return supplierProduct.getNativeProduct();
            }
        };
    
    /**
     * Поставщик
     */
    @NotNull @Updatable
    @org.jetbrains.annotations.NotNull
    private User supplier;
    
    /**
     * Родной продукт, соответствующий продукту поставщика
     */
    @NotNull @Updatable
    @org.jetbrains.annotations.NotNull
    private Product nativeProduct;

    /**
     * Продукт у поставщика
     */
    @ConverterProperties(createField = false, createGetter = false, createSetter = false, 
        createConstructorArg = false)
    @Updatable
    private Product supplierProduct = null;

    /**
     * Идентификатор контейнера
     */
    @NotNull @Updatable
    @org.jetbrains.annotations.NotNull
    private Guid containerId;

    /**
     * Цена за единицу товара поставщика
     */
    @DefaultNumber(0) @Updatable
    private BigDecimal costPrice;

    /**
     * Допустимое отклонение цены
     */
    @DefaultNumber(10) @Updatable
    private BigDecimal allowablePriceDeviation;

    /**
     * Leaves supplier, nativeProduct and containerId null, so nativeProduct must be set before
     * validate runs, because validate dereferences it.
     */
    public SupplierInfo() {
    }

    public SupplierInfo(@org.jetbrains.annotations.NotNull User supplier,
                        @org.jetbrains.annotations.NotNull Product nativeProduct,
                        @org.jetbrains.annotations.NotNull Guid containerId) {
        // Each record created here gets a new identifier from Guid.next(), handed to
        // PersistedEntity.
        super(Guid.next());
        this.supplier = supplier;
        this.nativeProduct = nativeProduct;
        this.containerId = containerId;
    }

    public BigDecimal getAllowablePriceDeviation() {
        return allowablePriceDeviation;
    }

    /**
     * Any value is stored as given, with no range or null check, including a negative deviation.
     */
    public void setAllowablePriceDeviation(BigDecimal allowablePriceDeviation) {
        this.allowablePriceDeviation = allowablePriceDeviation;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@org.jetbrains.annotations.NotNull Guid containerId) {
        this.containerId = containerId;
    }

    public BigDecimal getCostPrice() {
        return costPrice;
    }

    /**
     * No check is done here: a zero or negative price is accepted unchanged.
     */
    public void setCostPrice(BigDecimal costPrice) {
        this.costPrice = costPrice;
    }

    @org.jetbrains.annotations.NotNull
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@org.jetbrains.annotations.NotNull User supplier) {
        this.supplier = supplier;
    }

    @org.jetbrains.annotations.NotNull
    public Product getNativeProduct() {
        return nativeProduct;
    }

    public void setNativeProduct(@org.jetbrains.annotations.NotNull Product nativeProduct) {
        this.nativeProduct = nativeProduct;
    }

    /**
     * Null unless setSupplierProducts has been called, because the field starts as null.
     */
    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    /**
     * The only setter for supplierProduct, and it accepts null to clear the link.
     */
    public void setSupplierProducts(Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    /**
     * Only the native product's type is checked; cost price, deviation and container are not
     * validated here.
     */
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // An OUTER product cannot stand as the native side of the mapping. The error is added to
        // info rather than thrown, so the caller decides how to react.
        if (nativeProduct.getType() == ProductType.OUTER) {
                info.error("Native product can't be outer.");
        }
    }
}
