/*
 * Stored line of a returned invoice, adding an optional producer and an optional income price to
 * the base invoice item. Both constructors end in the full one, which fills the base item, sets
 * the supplier product and recomputes the price without NDS; the shorter one passes no container
 * id. ReturnedInvoice reads incomePrice when the return affects store cost, so such items need it
 * set before writeoff processing.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.producer.WithProducer;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;

/**
 * Конкретная позиция возвратной накладной.
 */
@Entity
@AccessType("field")
public class ReturnedInvoiceItem extends AbstractInvoiceItem<ReturnedInvoice> implements WithProducer {
    /**
     * Producer kept as a user reference; it may be null and is read and written through
     * WithProducer.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User producer;

    /**
     * Per-unit price that ReturnedInvoice multiplies by the item amount for cost-affecting
     * returns, where a null value makes writeoff processing throw.
     */
    @DefaultNull
    @Nullable
    private BigDecimal incomePrice;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ReturnedInvoiceItem() {
    }

    public ReturnedInvoiceItem(
            int num,
            Product product,
            Store store,
            BigDecimal price, BigDecimal amount, BigDecimal sum,
            MeasureUnit priceUnit,
            MeasureUnit amountUnit,
            ReturnedInvoice invoice,
            @Nullable Product supplierProduct)
    {
        this(num,product, store, price, amount, sum, priceUnit, amountUnit, null, invoice, supplierProduct);
    }

    /**
     * Конструктор с явно заданным идентификатором контейнера.
     *
     * @param containerId идентификатор контейнера
     */
    public ReturnedInvoiceItem(
            int num,
            Product product,
            Store store,
            BigDecimal price, BigDecimal amount, BigDecimal sum,
            MeasureUnit priceUnit,
            MeasureUnit amountUnit,
            @Nullable Guid containerId,
            ReturnedInvoice invoice,
            @Nullable Product supplierProduct)
    {

        super(num, product, store, price, amount, sum, priceUnit, amountUnit, containerId, invoice);
        setSupplierProduct(supplierProduct);

        // Runs last so the recomputation sees the price, sums and units the base constructor has
        // just stored.
        recomputeAndUpdatePriceWithoutNds();
    }

    @Override
    @Nullable
    public User getProducer() {
        return producer;
    }

    @Override
    public void setProducer(@Nullable User producer) {
        this.producer = producer;
    }

    @Nullable
    public BigDecimal getIncomePrice() {
        return incomePrice;
    }

    public void setIncomePrice(@Nullable BigDecimal incomePrice) {
        this.incomePrice = incomePrice;
    }
}
