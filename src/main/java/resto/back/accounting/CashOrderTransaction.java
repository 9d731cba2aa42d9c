/*
 * Persists a cash payment for an order payment event as an OrderPaymentTransaction subclass. It
 * uses JPA default inheritance with discriminator value "CshOT".
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.front.CafeSetup;
import resto.front.payment.CashPaymentType;

/**
 * Транзакция кассового ордера.
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("CshOT")
public class CashOrderTransaction extends OrderPaymentTransaction {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashOrderTransaction() {
        // Для reflection-конструктора
    }

    /**
     * The source account is always the cafe's revenue-incoming account and the destination is
     * accountTo; the two parent arguments between sum and event are passed as null.
     */
    public CashOrderTransaction(CashPaymentType paymentType, BigDecimal sum, OrderPaymentEvent event, Account accountTo) {
        super(paymentType,
                CafeSetup.getCafe().getAccounts().getRevenueIncoming(), accountTo,
                sum,
                null,
                null,
                event);
    }
}
