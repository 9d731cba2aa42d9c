/*
 * Records payment of an order with an external or non-cash card. Money moves from the cafe's
 * incoming revenue account to a destination chosen by getAccountTo, with no counteragents on
 * either side. Card number, card type name, approval code and the optional issuing company are not
 * constructor arguments; callers fill them through setters. The ComparableProperty constants name
 * three of these fields for building queries.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.hibernate.ComparableProperty;
import resto.front.CafeSetup;
import resto.front.payment.ExternalApiPaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentSystem;

/**
 * Транзакция об оплате заказа при помощи внешней карты.
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("CarOT")
public class CardOrderTransaction extends OrderPaymentTransaction {

    /**
     * {@link ComparableProperty} номера карты, использованной для оплаты.
     */
    public static final ComparableProperty<String> CARD_NUMBER = new ComparableProperty<>("cardNumber");

    /**
     * {@link ComparableProperty} типа платежной карты, использованной для оплаты.
     */
    public static final ComparableProperty<String> CARD_TYPE_NAME = new ComparableProperty<>("cardTypeName");

    /**
     * {@link ComparableProperty} юридического лица, предоставившего платежную карту.
     */
    public static final ComparableProperty<String> CARD_OWNER_COMPANY = new ComparableProperty<>("cardOwnerCompany");

    /**
     * Номер
     */
    private String cardNumber;

    /**
     * Наименование типа карты
     */
    private String cardTypeName;

    /**
     * Код авторизации
     */
    private String approvalCode;

    /**
     * Юридическое лицо, предоставившее карту (необязательное поле)
     */
    @DefaultNull
    private String cardOwnerCompany;

    /**
     * No-argument constructor for framework instantiation; per its annotation it is exposed as
     * public in the generated Sharp counterpart.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CardOrderTransaction() {
    }

    public CardOrderTransaction(NonCashPaymentType paymentType,
                                BigDecimal sum,
                                PaymentSystem paymentSystem,
                                OrderPaymentEvent event) {
        // Both counteragents are passed as null, so neither part of the transaction names a user.
        super(paymentType,
                CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
                getAccountTo(paymentType, paymentSystem),
                sum,
                null,
                null,
                event);
    }

    /**
     * Destination is chosen in a fixed order: an external-API payment type's cash receipt account
     * first, then the payment system's own account, and the cafe's cash-in-the-way account as the
     * last fallback.
     */
    private static Account getAccountTo(NonCashPaymentType paymentType, PaymentSystem paymentSystem) {
        // Checked before the payment system, so for an external-API type the paymentSystem
        // argument is ignored and may be null.
        if(paymentType instanceof ExternalApiPaymentType) {
            return ((ExternalApiPaymentType) paymentType).getCashReceiptAccount();
        }

        // A missing payment system and a payment system without an account both fall through to
        // the cash-in-the-way account.
        if(paymentSystem != null && paymentSystem.getAccount() != null) {
            return paymentSystem.getAccount();
        }

        return CafeSetup.getCafe().getAccounts().getCashInTheWay();
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public String getCardOwnerCompany() {
        return cardOwnerCompany;
    }

    public void setCardOwnerCompany(String cardOwnerCompany) {
        this.cardOwnerCompany = cardOwnerCompany;
    }
}
