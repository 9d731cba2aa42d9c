/*
 * Abstract base for transactions that record a payment on a restaurant order. To the session
 * transaction it adds payment type, order id, cheque number, fiscal flag and optional currency
 * data. Static Property constants name these fields by path, and two Guava functions read the
 * order id and payment type from a payment. The event-based constructor takes date, cashier,
 * session, auth, cause id and order id from an OrderPaymentEvent, along with a transaction type
 * supplied by the payment type. The full constructor lets subclasses give every value, the type
 * included, directly.
 */
package resto.back.accounting;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.currency.CurrencyEntity;
import resto.front.currency.CurrencyRateInfo;
import resto.front.payment.PaymentType;

/**
 * Проводка, отражающая оплату по ресторанному заказу
 */
@Entity
@AccessType("field")
@Inheritance
public abstract class OrderPaymentTransaction extends CafeSessionTransaction {
    
    /**
     * Can be passed wherever Guava expects a Function, for example to group or transform a
     * collection of payments by order id.
     */
    public final static Function<OrderPaymentTransaction, Guid> FUNCTION_ORDER_ID =
        new Function<OrderPaymentTransaction, Guid>() {
            @Override
            public Guid apply(final OrderPaymentTransaction payment) {
                return payment.getOrderId();
            }
        };
    
    public final static Function<OrderPaymentTransaction, PaymentType> FUNCTION_PAYMENT_TYPE =
        new Function<OrderPaymentTransaction, PaymentType>() {
            @Override
            public PaymentType apply(final OrderPaymentTransaction payment) {
                return payment.getPaymentType();
            }
        };

    /**
     * The names must match the field names below; CURRENCY and CURRENCY_RATE use dotted paths into
     * the embedded currencyRateInfo.
     */
    public static final Property<Guid> ORDER_ID = new Property<Guid>("orderId");

    public static final Property<PaymentType> PAYMENT_TYPE =
            new Property<PaymentType>("paymentType");

    public static final Property<CurrencyEntity> CURRENCY =
        new Property<CurrencyEntity>("currencyRateInfo.currency");
    
    public static final Property<BigDecimal> CURRENCY_RATE =
        new Property<BigDecimal>("currencyRateInfo.currencyRate");
    
    public static final Property<BigDecimal> SUM_IN_CURRENCY =
        new Property<BigDecimal>("sumInCurrency");

    /**
     * Persisted through the custom ReferenceEntityType, and getAllowedDepartments reads its
     * departments.
     */
    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private PaymentType paymentType;
    @Type(type="resto.db.hibernate.type.GuidType")
    private Guid orderId;
    /**
     * No constructor sets chequeNumber or isFiscal, so they stay null until their setters are
     * called.
     */
    private Integer chequeNumber;
    private Boolean isFiscal;
    /**
     * The embedded currency and currencyRate fields are stored in columns named currency and
     * currencyRate. This field and sumInCurrency are nullable, and no constructor sets them.
     */
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name="currency", column=@Column(name="currency")),
        @AttributeOverride(name="currencyRate", column=@Column(name="currencyRate"))})
    @DefaultNull
    @Nullable
    private CurrencyRateInfo currencyRateInfo; 
    @DefaultNull
    @Nullable
    private BigDecimal sumInCurrency;

    protected OrderPaymentTransaction() {
        // for hibernate only
    }

    protected OrderPaymentTransaction(
            @NotNull PaymentType paymentType,
            Account accountFrom, 
            Account accountTo,
            BigDecimal sum, 
            User counteragentFrom, 
            User counteragentTo, 
            OrderPaymentEvent event) {

        // The transaction type comes from paymentType.getTransactionType() instead of being fixed
        // by the subclass, so paymentType must be non-null before this call.
        this(event.getDate(),
             paymentType,
             accountFrom,
             accountTo,
             sum,
             counteragentFrom,
             counteragentTo,
             event.getCashier(),
             event.getSession(),
             event.getAuth(),
             event.getId(),
             event.getOrderId(),
             paymentType.getTransactionType());
    }

    protected OrderPaymentTransaction(
            Date date,
            @NotNull PaymentType paymentType,
            final Account accountFrom,
            final Account accountTo,
            final BigDecimal sum,
            User counteragentFrom,
            User counteragentTo,
            final User cashier,
            final ICafeSession session,
            final AuthData auth,
            final Guid causeEventId,
            final Guid orderId,
            final TransactionType transactionType) {
        // Of this class's own fields, only paymentType and orderId are stored after the base
        // constructor.
        super(date, 
              transactionType,
              accountFrom, 
              accountTo,
              sum, 
              counteragentFrom, 
              counteragentTo,
              cashier,
              session,
              auth,
              causeEventId);

        this.paymentType = paymentType;
        this.orderId = orderId;
    }

    @NotNull
    public PaymentType getPaymentType() {
        return paymentType;
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        // Allowed departments follow the payment type, so setPaymentType changes them too, and the
        // result can be null.
        return paymentType.getDepartments();
    }

    public void setPaymentType(@NotNull PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(Guid orderId) {
        this.orderId = orderId;
    }

    public Integer getChequeNumber() {
        return chequeNumber;
    }

    public void setChequeNumber(Integer chequeNumber) {
        this.chequeNumber = chequeNumber;
    }

    /**
     * A Boolean wrapper, so null (not set) stays distinct from false.
     */
    public Boolean getIsFiscal() {
        return isFiscal;
    }

    public void setIsFiscal(Boolean isFiscal) {
        this.isFiscal = isFiscal;
    }

    @Nullable
    public CurrencyRateInfo getCurrencyRateInfo() {
        return currencyRateInfo;
    }

    public void setCurrencyRateInfo(@Nullable CurrencyRateInfo currencyRateInfo) {
        this.currencyRateInfo = currencyRateInfo;
    }

    @Nullable
    public BigDecimal getSumInCurrency() {
        return sumInCurrency;
    }

    public void setSumInCurrency(@Nullable BigDecimal sumInCurrency) {
        this.sumInCurrency = sumInCurrency;
    }
}
