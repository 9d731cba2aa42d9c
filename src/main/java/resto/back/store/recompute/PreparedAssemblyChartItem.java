/*
 * Stores one component line of a prepared chart: a product, an amount, an optional size and an
 * optional reference to a persisted department predicate. PreparedAssemblyChart creates these
 * lines in build and reuses them by matching getSpecification results. It filters them through
 * getDepartmentPredicate and isSatisfiedBy, where a null predicate entity means the line applies
 * to every department.
 */
package resto.back.store.recompute;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.SetPredicate;
import resto.back.store.Store;
import resto.back.store.StoreSpecificationEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.OrderedHibernateEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.DecimalUtils;

/**
 * Each row belongs to one chart through assemblyChart, and the clustered index on that column
 * keeps a chart's rows together.
 */
@Entity
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = "assemblyChart_id", clustered = true))
public class PreparedAssemblyChartItem extends OrderedHibernateEntity {

    public static final Function<? super PreparedAssemblyChartItem, ? extends Product> ITEM_PRODUCT_FUNCTION =
            input -> input.getProduct();

    public static final Property<Product> PRODUCT = new Property<Product>("product");

    /**
     * Owning side of the chart's items mapping, which is declared with mappedBy assemblyChart.
     */
    @ManyToOne
    private PreparedAssemblyChart assemblyChart;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product product;

    /**
     * Null means no department restriction; always-true predicates are stored this way.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private StoreSpecificationEntity storeSpecificationEntity;

    /**
     * Null means the line is not tied to a size, and ProductsMap puts it in the common part.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSizeSpecification;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;

    /**
     * Used by Hibernate; product and amount stay null until loading fills them, and their getters
     * throw before that.
     */
    @SuppressWarnings("unused")
    protected PreparedAssemblyChartItem() {
        this.product = null;
        this.amount = null;
    }

    /**
     * A new line gets a fresh Guid and sort weight 0.0. The amount is rounded to 9 decimal places
     * HALF_UP, so 0.1234567895 becomes 0.123456790. The chart reference is stored without a null
     * check.
     */
    public PreparedAssemblyChartItem(@org.jetbrains.annotations.NotNull Product product, @Nullable StoreSpecificationEntity storeSpecificationEntity, @Nullable ProductSize productSizeSpecification,
                                     @org.jetbrains.annotations.NotNull BigDecimal amount, PreparedAssemblyChart assemblyChart) {
        super(Guid.next(), 0.0);
        if (product == null) {
            throw new IllegalArgumentException(
                    String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "product",
                            "resto/back/store/recompute/PreparedAssemblyChartItem", "<init>"));
        }
        if (amount == null) {
            throw new IllegalArgumentException(
                    String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "amount",
                            "resto/back/store/recompute/PreparedAssemblyChartItem", "<init>"));
        }
        this.assemblyChart = assemblyChart;
        this.product = product;
        this.storeSpecificationEntity = storeSpecificationEntity;
        this.productSizeSpecification = productSizeSpecification;
        this.amount = amount.setScale(9, RoundingMode.HALF_UP);
    }

    /**
     * This is the key build uses to match old and new lines: product, size and the department
     * predicate derived from the entity.
     */
    @org.jetbrains.annotations.NotNull
    public AssemblyChartItemSpecification getSpecification() {
        final AssemblyChartItemSpecification specification =
                AssemblyChartItemSpecification.of(product, productSizeSpecification, getDepartmentPredicate());
        if (specification == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChartItem", "getSpecification"));
        }
        return specification;
    }

    public PreparedAssemblyChart getAssemblyChart() {
        return assemblyChart;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        Product product = this.product;
        if (product == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChartItem", "getProduct"));
        }
        return product;
    }

    @Nullable
    public StoreSpecificationEntity getStoreSpecificationEntity() {
        return storeSpecificationEntity;
    }

    @Nullable
    public ProductSize getProductSizeSpecification() {
        return productSizeSpecification;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        BigDecimal amount = this.amount;
        if (amount == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChartItem", "getAmount"));
        }
        return amount;
    }

    /**
     * Stores the value as given, without the constructor's 9-place rounding.
     */
    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        if (amount == null) {
            throw new IllegalArgumentException(
                    String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "amount",
                            "resto/back/store/recompute/PreparedAssemblyChartItem", "setAmount"));
        }
        this.amount = amount;
    }

    /**
     * Falls back to SetPredicate.getAny() when there is no entity, mirroring how an always-true
     * predicate is stored as null.
     */
    @org.jetbrains.annotations.NotNull
    public SetPredicate<DepartmentEntity> getDepartmentPredicate() {
        SetPredicate<DepartmentEntity> predicate = (storeSpecificationEntity != null) ?
                storeSpecificationEntity.getPredicate() :
                SetPredicate.getAny();
        if (predicate == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChartItem", "getDepartmentPredicate"));
        }
        return predicate;
    }

    /**
     * A null store passes a null department to the predicate. A line without a predicate entity
     * matches every store.
     */
    public boolean isSatisfiedBy(@Nullable Store store) {
        final DepartmentEntity dep = (store == null) ? null : store.getDepartment();
        return storeSpecificationEntity == null || storeSpecificationEntity.getPredicate().isSatisfiedBy(dep);
    }

    /**
     * Sort weight and amount are compared through DecimalUtils; the other fields are compared with
     * equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PreparedAssemblyChartItem that = (PreparedAssemblyChartItem) o;
        return DecimalUtils.areEqual(getSortWeight(), that.getSortWeight()) &&
                Objects.equals(assemblyChart, that.assemblyChart) &&
                Objects.equals(product, that.product) &&
                Objects.equals(storeSpecificationEntity, that.storeSpecificationEntity) &&
                Objects.equals(productSizeSpecification, that.productSizeSpecification) &&
                DecimalUtils.areEqual(amount, that.amount);
    }

    /**
     * Leaves out sort weight, which only narrows equality, so equal items still get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(assemblyChart, product, storeSpecificationEntity, productSizeSpecification,
                DecimalUtils.hashCode(amount));
    }

    /**
     * Appends the amount and the product name joined by 'x', for example ' 1.500000000xFlour'.
     */
    @Override
    protected String toStringOverride() {
        return super.toStringOverride() + ' ' + amount + 'x' + product.getName();
    }

}
