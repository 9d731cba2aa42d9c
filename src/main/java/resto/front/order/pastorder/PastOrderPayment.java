/*
 * One payment or prepayment of a past order or receipt. It holds the payment type, the sum and the
 * accounting transaction type, set through setters and not readable back here.
 */
package resto.front.order.pastorder;

import java.math.BigDecimal;

import resto.back.accounting.TransactionType;
import resto.db.DataClass;
import resto.front.payment.PaymentType;

/**
 * Оплата (или предоплата) заказа/чека из истории продаж.
 */
@DataClass
public class PastOrderPayment {
    private PaymentType paymentType;
    /**
     * Stored as given, with no sign or scale check.
     */
    private BigDecimal sum;
    private TransactionType transactionType;

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }
}
