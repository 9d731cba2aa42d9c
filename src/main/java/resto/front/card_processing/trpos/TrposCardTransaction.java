/*
 * Persistent card transaction record for the Trpos path. It stores the ecr numbers, invoice
 * number, rrn and issuer name alongside the common CardTransaction data. It joins the parent's JPA
 * inheritance hierarchy with discriminator value "Trpos". Field access lets persistence write the
 * fields without setters.
 */
package resto.front.card_processing.trpos;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("Trpos")
public class TrposCardTransaction extends CardTransaction {
    @DefaultNull
    private Integer ecrNumber;
    @DefaultNull
    private Integer ecrReceiptNumber;
    @DefaultNull
    private Integer invoiceNumber;
    @DefaultNull
    private String rrn;
    @DefaultNull
    private String issuerName;

    @ConstructorWithoutArgs(publicInSharp = true)
    public TrposCardTransaction() {
    }

    /**
     * Fills only the inherited data, and orderId may be null. The Trpos-specific fields stay null
     * here, because nothing in this class assigns them.
     */
    public TrposCardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType type, Date date, BigDecimal amount) {
        super(id, orderId, paymentSystem, type, date, amount);
    }

    public Integer getEcrNumber() {
        return ecrNumber;
    }

    public Integer getEcrReceiptNumber() {
        return ecrReceiptNumber;
    }

    public Integer getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getRRN() {
        return rrn;
    }

    public String getIssuerName() {
        return issuerName;
    }
}
