/*
 * An accounting transaction that moves a written-off product from a store to an account, built
 * from a ProductWriteoffEvent. createTransactionSettings forms two parts from the event. The from
 * part holds the store, the written-off product and the writeoff amount. The to part holds the
 * account, the incoming product and the produced amount. The date, type, store department and
 * session also come from the event, and so do the document ids, number, conception and item id
 * passed to the base class. The produced size is kept here, while the written-off and produced
 * product getters and setters read and write the base class's from/to parts.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.db.Guid;
import resto.db.hibernate.Property;

/**
 * Транзакция списания продукта.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@AccessType("field")
@Inheritance
@DiscriminatorValue("PWT")
public class ProductWriteoffTransaction extends AbstractVatTransaction {

    /**
     * The dotted path reaches the id of the referenced event, so transactions can be filtered by
     * event.
     */
    public static final Property<Guid> WRITEOFF_EVENT_ID = new Property<>("writeoff.id");
    public static final Property<ProductSize> TO_PRODUCT_SIZE = new Property<>("productSize");

    @ManyToOne
    private ProductWriteoffEvent writeoff;

    @Column(name = "to_productSize")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;

    protected ProductWriteoffTransaction() {
    }

    public ProductWriteoffTransaction(Product writeoffProduct, BigDecimal writeoffAmount, BigDecimal producedProductAmount,
                                      @NotNull ProductWriteoffEvent writeoff,
                                      @Nullable BigDecimal ndsPercent, @Nullable BigDecimal sumNds) {
        // createTransactionSettings is static because it runs as an argument to super, before this
        // object exists. The constructor does not store the writeoff event itself.
        super(Guid.next(),
                createTransactionSettings(writeoffProduct, writeoffAmount, producedProductAmount, writeoff),
                writeoff.getWriteoffDocumentId(), writeoff.getWriteoffDocumentNumber(), writeoff.getConception(), writeoff.getDocumentItemId(), ndsPercent, sumNds);

        productSize = writeoff.getProductSize();
    }

    private static TransactionSettings createTransactionSettings(Product writeoffProduct, BigDecimal writeoffAmount, BigDecimal producedProductAmount,
                                                                 ProductWriteoffEvent writeoff) {
        // Because the receiving side uses getIncomingProduct, an override product on the event
        // replaces the written-off product there. The department is read from storeFrom, so the
        // event's store must not be null.
        return new TransactionSettings(writeoff.getDate(), writeoff.getType(),
                new AccountingTransactionPart(writeoff.getStoreFrom(), writeoffProduct, writeoffAmount),
                new AccountingTransactionPart(writeoff.getAccountTo(), writeoff.getIncomingProduct(), producedProductAmount))
                .department(writeoff.getStoreFrom().getDepartment())
                .sessionId(writeoff.getSessionId());
    }

    public ProductWriteoffEvent getCause() {
        return writeoff;
    }

    public Product getProductWrittenOff() {
        return getFromPart().getProduct();
    }

    public void setProductWrittenOff(Product productWrittenOff) {
        setProductFrom(productWrittenOff);
    }

    /**
     * The event link comes only from this setter. Until it is called, getCause and
     * getCauseEntityId yield null.
     */
    public void setWriteoffEvent(ProductWriteoffEvent writeoff) {
        this.writeoff = writeoff;
    }

    public boolean isProductionTransaction() {
        Product productWrittenOff = getProductWrittenOff();
        // Example: writing off product A to produce A counts as production, and so does a
        // transaction with no written-off product. Writing off A to produce B does not.
        return productWrittenOff == null || productWrittenOff.equals(getProducedProduct());
    }

    public BigDecimal getAmountWrittenOff() {
        return getAmountFrom();
    }

    public void setAmountWrittenOff(BigDecimal newAmount) {
        setAmountFrom(newAmount);
    }

    @Override
    @Nullable
    public Guid getCauseEntityId() {
        // Returns null rather than failing when no event is attached.
        return writeoff != null ? writeoff.getId() : null;
    }

    public Product getProducedProduct() {
        return getProductTo();
    }

    @Nullable
    public ProductSize getProducedProductSize() {
        return productSize;
    }

    /**
     * Only this local column changes; the base class's to part is not touched.
     */
    public void setProducedProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }
}
