/*
 * Records the closing of an order prepayment as a PREPAY_CLOSED payment transaction from the
 * cafe's revenue-incoming account to its prepay account.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.caller.TerminalSessionImpl;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.ICafeSession;
import resto.front.payment.PaymentType;

/**
 * Проводка, отражающая закрытие предоплаты по ресторанному заказу
 */
@Deprecated
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("OPCT")
public class OrderPrepayClosedTransaction extends OrderPaymentTransaction {

    protected OrderPrepayClosedTransaction() {
        // for hibernate only
    }

    public OrderPrepayClosedTransaction(
            @NotNull PaymentType paymentType, 
            BigDecimal sum, 
            ICafeSession cafeSession,
            Guid orderId) {
        // Unlike the event-based path, the date is the moment of construction, the cashier comes
        // from TerminalSessionImpl.getUserSafe(), and the transaction type is fixed instead of
        // taken from the payment type. Counteragents, auth and cause event id are null.
        super(
                new Date(),
                paymentType,
                CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
                CafeSetup.getCafe().getAccounts().getPrepayAccount(),
                sum,
                null,
                null,
                TerminalSessionImpl.getUserSafe(),
                cafeSession,
                null,
                null,
                orderId,
                TransactionType.PREPAY_CLOSED
                );
    }
}
