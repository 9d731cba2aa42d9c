/*
 * Persists a transaction made with a Plastek card as a subtype of CardTransaction, stored under
 * the discriminator value Plastek in the parent's table. A transaction is created with its card
 * and amount. completed later records the host's operation time and transaction number, and the
 * terminal id is set on its own through setTerminalId.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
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

/**
 * Данные транзакции с Plastek-картой.
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue(value = "Plastek")
public class PlastekCardTransaction extends CardTransaction {

    /**
     * The card's fields are embedded into the transaction's own row instead of being stored as a
     * separate entity.
     */
    @Embedded
    private PlastekCard plastekCard;

    /** Время проведения операции (из ответа Plastek). */
    private String plastekOperationTime;

    /** Номер операции (из ответа Plastek). */
    private Integer plastekTransactionId;

    /** Номер Plastek-терминала. */
    @DefaultNull
    private String terminalId;

    @ConstructorWithoutArgs(publicInSharp = true)
    public PlastekCardTransaction() {}

    public PlastekCardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem,
            CardTransactionType type, Date date, BigDecimal amount, PlastekCard plastekCard) {
        super(id, orderId, paymentSystem, type, date, amount);
        this.plastekCard = plastekCard;
        // -1 marks a transaction that has no host transaction number yet, and completed replaces
        // it with the real one.
        this.plastekTransactionId = -1;
    }

    public PlastekCard getPlastekCard() {
        return plastekCard;
    }

    /** Время проведения операции (из ответа Plastek). */
    public String getPlastekOperationTime() {
        return plastekOperationTime;
    }

    /** Номер операции (из ответа Plastek). */
    public Integer getPlastekTransactionId() {
        return plastekTransactionId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    /** Отметить завершение операции. */
    public void completed(String operationTime, Integer transactionId) {
        // The inherited update() runs before the Plastek fields are assigned. The operation time
        // is kept as the host's string, unparsed.
        update();
        this.plastekOperationTime = operationTime;
        this.plastekTransactionId = transactionId;
    }
}
