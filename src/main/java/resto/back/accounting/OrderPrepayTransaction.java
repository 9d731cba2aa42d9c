/*
 * Records a prepayment on an order by passing every value to the event-based constructor of
 * OrderPaymentTransaction.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderPaymentEvent;
import resto.front.User;
import resto.front.payment.PaymentType;

/**
 * Проводка, отражающая предоплату по ресторанному заказу
 */
@Entity
@AccessType("field")
@Inheritance
@Deprecated
@DiscriminatorValue("OPreT")
public class OrderPrepayTransaction extends OrderPaymentTransaction {

    protected OrderPrepayTransaction() {
        // for hibernate only
    }

    public OrderPrepayTransaction(
            @NotNull PaymentType paymentType,
            Account accountFrom, 
            Account accountTo, 
            BigDecimal sum, 
            User counteragentFrom, 
            User counteragentTo, 
            OrderPaymentEvent event) {
        // Date, cashier, session, auth, cause id and order id come from the event, and the
        // transaction type comes from paymentType, not from this class.
        super(paymentType, accountFrom, accountTo, sum, counteragentFrom, counteragentTo, event);
    }
}
