/*
 * Persists one line of a returned-goods invoice. It adds the producer, income price and sum,
 * product size, amount factor and a split-VAT flag to the common invoice-line data inherited from
 * AbstractInvoiceItem. The full constructor hands the shared values to the parent, stores its own
 * values, and then recomputes the price without VAT from the combined state. The assembly-chart
 * correction part of AssemblyWriteoffItem is not carried by this line: the getter yields null and
 * the setter refuses.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.producer.WithProducer;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;

/**
 * Позиция документа "Прочий возврат".
 */
@Entity
@AccessType("field")
public class IncomingReturnedInvoiceItem extends AbstractInvoiceItem<IncomingReturnedInvoice>
        implements WithProducer, AssemblyWriteoffItem, WithSplitVat {
    /**
     * Optional producer, left null when not given and stored through the reference entity
     * Hibernate type.
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User producer;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal incomePrice;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal incomeSum;

    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ProductSize productSize;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountFactor;

    /**
     * This is a primitive flag, so it reads false until set, matching its column default.
     */
    @DefaultBool(false)
    private boolean splitVat;

    /**
     * Used when the persistence layer builds the object. The non-null fields stay null here until
     * it fills them directly, because field access is configured on the class.
     */
    @ConstructorWithoutArgs
    protected IncomingReturnedInvoiceItem() {
        producer = null;
        incomePrice = null;
        incomeSum = null;
        productSize = null;
        amountFactor = null;
    }

    public IncomingReturnedInvoiceItem(
            int num, @org.jetbrains.annotations.NotNull Product product, @Nullable Store store,
            @org.jetbrains.annotations.NotNull BigDecimal price, @org.jetbrains.annotations.NotNull BigDecimal amount,
            @Nullable BigDecimal sum,
            @Nullable MeasureUnit priceUnit, @Nullable MeasureUnit amountUnit,
            @Nullable Guid containerId,
            @org.jetbrains.annotations.NotNull IncomingReturnedInvoice invoice,

            @Nullable User producer,
            @org.jetbrains.annotations.NotNull BigDecimal incomePrice, @org.jetbrains.annotations.NotNull BigDecimal incomeSum,
            @Nullable ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal amountFactor)
    {
        // Common line values go to the parent first, while the subclass fields below are still
        // null.
        super(num, product, store, price, amount, sum, priceUnit, amountUnit, containerId, invoice);
        this.producer = producer;
        this.incomePrice = incomePrice;
        this.incomeSum = incomeSum;
        this.productSize = productSize;
        this.amountFactor = amountFactor;
        // Это должно быть в конце после заполнения всех нужных полей
        this.recomputeAndUpdatePriceWithoutNds();
    }

    @Nullable
    @Override
    public User getProducer() {
        return producer;
    }

    @Override
    public void setProducer(@Nullable User producer) {
        this.producer = producer;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getIncomePrice() {
        return incomePrice;
    }

    /**
     * Only assigns the value. Unlike the constructor, it does not recompute the stored price
     * without VAT.
     */
    public void setIncomePrice(@org.jetbrains.annotations.NotNull BigDecimal incomePrice) {
        this.incomePrice = incomePrice;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getIncomeSum() {
        return incomeSum;
    }

    public void setIncomeSum(@org.jetbrains.annotations.NotNull BigDecimal incomeSum) {
        this.incomeSum = incomeSum;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    @Override
    public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    @Nullable
    @Override
    public Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
        // This line type carries no corrected chart, so callers always get null.
        return null;
    }

    @Override
    public void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems) {
        // Any call fails with UnsupportedOperationException, so code handling assembly write-off
        // lines must not set corrections on this type.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSplitVat() {
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }
}
