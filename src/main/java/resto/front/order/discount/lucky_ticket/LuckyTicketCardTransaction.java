/*
 * Stores a Lucky Ticket card operation for reports as a Hibernate entity in the CardTransaction
 * hierarchy, marked by discriminator "LT" and read through its fields. On top of the base fields
 * it adds the card secret, the device id and the payment method. Each setter places its assignment
 * between the inherited updating() and update() calls.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

/**
 * Транзакция по карте lucky ticket для отображения в отчетах
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("LT")
public class LuckyTicketCardTransaction extends CardTransaction {
        
    /** Работаем с картой через секрет, а не номер */
    private String cardSecret;
    
    /** UUID драйвера */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid deviceId; 
    /** Метод операции (бонусы, рубли) */
    private LuckyTicketPaymentMethod method;
    
    private Date luckyTicketOperationTime;
    private Integer luckyTicketTransactionId;
    
    @ConstructorWithoutArgs(publicInSharp = true)
    protected LuckyTicketCardTransaction() {

    }
    
    /**
     * orderId may be null. The first six arguments go to CardTransaction, and this class keeps the
     * secret, device id and method.
     */
    public LuckyTicketCardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType type, Date time, BigDecimal sum, String cardSecret, Guid deviceId, LuckyTicketPaymentMethod method) {
        super(id, orderId, paymentSystem, type, time, sum);
        this.cardSecret = cardSecret;
        this.deviceId = deviceId;
        this.method = method;
    }
    
    public String getCardSecret() {
        return cardSecret;
    }
    
    public void setCardSecret(String cardSecret) {
        // updating() has to come before the assignment and update() after it, the same order as in
        // the other setters.
        this.updating();
        this.cardSecret = cardSecret;
        this.update();
        
    }
    
    public Guid getDeviceId() {
        return deviceId;
    }
    
    public void setDeviceId(Guid deviceId) {
        this.updating();
        this.deviceId = deviceId;
        this.update();
    }
    
    public LuckyTicketPaymentMethod getMethod() {
        return method;
    }
    
    public void setMethod(LuckyTicketPaymentMethod method) {
        this.updating();
        this.method = method;
        this.update();
    }
}
