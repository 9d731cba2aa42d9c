/*
 * Immutable value that identifies a price-list entry by department, product, optional size and
 * optional scheduled-document id. Equality and hashing use all four fields, so a scheduled entry
 * and an unscheduled one for the same product never collide. getPartialKey puts a fixed sentinel
 * id in place of the schedule part, so keys can be matched whatever schedule they carry, if any.
 */
package resto.chain.menu;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductAwareKey;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.WithProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PriceListItemKey implements ProductAwareKey, WithProductSize {

    /**
     * Подставляется вместо id документа с расписанием в частичном ключе, см. {@link #getPartialKey()}
     */
    public static final Guid ID_ANY_SCHEDULE = Guid.named("PriceListItemKey.ID_ANY_SCHEDULE");

    /**
     * Fields are final and the converter is told not to generate setters for them.
     */
    @org.hibernate.validator.NotNull
    @org.jetbrains.annotations.NotNull
    @ConverterProperties(createSetter = false)
    private final DepartmentEntity department;
    @org.hibernate.validator.NotNull
    @org.jetbrains.annotations.NotNull
    @ConverterProperties(createSetter = false)
    private final Product product;
    @ConverterProperties(createSetter = false)
    @Nullable
    private final ProductSize productSize;
    @ConverterProperties(createSetter = false)
    @Nullable
    private final Guid scheduledDocumentId;

    /**
     * No-argument form for the data converter; every field stays null, so getDepartment and
     * getProduct throw IllegalStateException on such an instance.
     */
    @ConstructorWithoutArgs
    public PriceListItemKey() {
        this.department = null;
        this.product = null;
        this.productSize = null;
        this.scheduledDocumentId = null;
    }

    /**
     * @deprecated Используйте {@link #PriceListItemKey(DepartmentEntity, Product, ProductSize, Guid)}
     */
    @Deprecated
    public PriceListItemKey(@org.jetbrains.annotations.NotNull Product product,
                            @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // Delegates with department moved first, and with no size or schedule.
        this(department, product, null, null);
    }

    public PriceListItemKey(@org.jetbrains.annotations.NotNull DepartmentEntity department,
                            @org.jetbrains.annotations.NotNull Product product,
                            @Nullable ProductSize productSize,
                            @Nullable Guid scheduledDocumentId) {
        this.product = product;
        this.productSize = productSize;
        this.department = department;
        this.scheduledDocumentId = scheduledDocumentId;
    }

    /**
     * Keeps department, product and size but puts ID_ANY_SCHEDULE in place of the schedule id;
     * keys with schedule ids A, B and null all give one partial key, so those partial keys compare
     * equal.
     */
    public PriceListItemKey getPartialKey() {
        return new PriceListItemKey(department, product, productSize, ID_ANY_SCHEDULE);
    }

    /**
     * Throws instead of returning null when ProductSizeKey.of yields no key.
     */
    @org.jetbrains.annotations.NotNull
    public ProductSizeKey getProductSizeKey() {
        final ProductSizeKey key = ProductSizeKey.of(product, productSize);

        if (key == null) {
            throw new IllegalStateException();
        }

        return key;
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        if (department == null) {
            throw new IllegalStateException();
        }

        return department;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        if (product == null) {
            throw new IllegalStateException();
        }

        return product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @Nullable
    public Guid getScheduledDocumentId() {
        return scheduledDocumentId;
    }

    /**
     * Requires an exact class match, so a subclass instance never equals a plain key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PriceListItemKey that = (PriceListItemKey) o;
        return Objects.equals(department, that.department) &&
                Objects.equals(product, that.product) &&
                Objects.equals(productSize, that.productSize) &&
                Objects.equals(scheduledDocumentId, that.scheduledDocumentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(department, product, productSize, scheduledDocumentId);
    }

    @Override
    public String toString() {
        // The last slot prints true or false for whether a scheduled document is set, not the id
        // itself; the size appears by its short name.
        return String.format("[%s (%s), %s, %s]",
                product,
                productSize == null ? null : productSize.getShortName().getValue(),
                department.getName(),
                scheduledDocumentId != null);
    }
}
