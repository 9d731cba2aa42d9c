/*
 * Persisted accounting transaction that corrects the stock of one product in one store after an
 * inventory, linked to the ProductInventoryEvent that produced it. Its constructor takes the date,
 * session, inventory id and number, conception and inventory item id from that event. The
 * store-side part with the product and amount is read back as the corrected product and amount.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.db.Guid;
import resto.db.hibernate.Property;

/**
 * Корректировка инвентаризации, дочерняя транзакция, порождаемая {@link ProductInventoryEvent}
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("PIC")
public class ProductInventoryCorrection extends AccountingTransaction
{
    public static final Property<ProductInventoryEvent> INVENTORY_EVENT = new Property<>("inventoryEvent");
    
    @ManyToOne
    private ProductInventoryEvent inventoryEvent;
    
    protected ProductInventoryCorrection() {
    }

    public ProductInventoryCorrection(Date date, Account toAccount, BigDecimal amount, ProductInventoryEvent cause)
    {
        // The first transaction part carries the event's store, product and the signed amount,
        // while the second part names only the target account.
        super(
            Guid.next(), // id
            new TransactionSettings(
                date,
                TransactionType.INVENTORY_CORRECTION,
                new AccountingTransactionPart(cause.getStore(), cause.getProduct(), amount),
                new AccountingTransactionPart(toAccount)
            ).sessionId(cause.getSessionId()),
            cause.getInventoryId(),
            cause.getInventoryNumber(),
            cause.getConception(),
            cause.getInventoryItemId()
        );
        this.inventoryEvent = cause;
    }

    /**
     * Delegates to the superclass; the override adds the nullable marker, so callers must handle a
     * null document id.
     */
    @Nullable
    @Override
    public Guid getDocumentId() {
        return super.getDocumentId();
    }

    public ProductInventoryEvent getInventoryEvent() {
        return inventoryEvent;
    }

    public Product getCorrectedProduct() {
        return getProductFrom();
    }

    public BigDecimal getCorrectedAmount() {
        return getAmountFrom();
    }

    @Override
    public Guid getCauseEntityId() {
        // Returns null when no event is linked, as after the protected no-argument constructor.
        return inventoryEvent == null ? null : inventoryEvent.getId();
    }

}
