/*
 * Accounting transaction that posts a scheduled payment: it moves the payment sum from a write-off
 * account to an expense account with the counteragent, dated at the payment's due date. It is
 * persisted as an AccountingTransaction subtype under discriminator value SPT, with fields mapped
 * directly. It records the payment's id both as document id and in its own causeEvent_id column.
 * The payment-based constructor unpacks an AbstractScheduledPayment into the field-by-field one,
 * and the three account getters read values back from the transaction parts.
 */
package resto.back.payments.schedule;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.User;

/**
 * Объект транзакции проведения запланированного платежа
 */
@Entity
@Inheritance
@AccessType("field")
@DiscriminatorValue("SPT")
public class ScheduledPaymentTransaction extends AccountingTransaction {

    /**
     * Refers to the causeEventId field by name, so renaming the field requires changing this
     * string too.
     */
    public static final Property<Guid> PAYMENT_ID = new Property<>("causeEventId");

    /**
     * Идентификатор запланированного платежа, по которому был создана транзакция
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Column(name = "causeEvent_id")
    @org.jetbrains.annotations.NotNull
    private Guid causeEventId = null;


    @ConstructorWithoutArgs
    protected ScheduledPaymentTransaction() {
        super();
    }

    /**
     * Takes due date, number, accounts, counteragent, sum, department, conception and cash-flow
     * category from the payment; the transaction type comes from
     * ScheduledPayment.getTransactionType for that payment.
     */
    public ScheduledPaymentTransaction(
        final Guid id,
        @org.jetbrains.annotations.NotNull final String orderNumber,
        @org.jetbrains.annotations.NotNull final AbstractScheduledPayment payment
    ) {
        this(
            id,
            payment.getId(),
            payment.getDueDate(),
            payment.getNumber(),
            orderNumber,
            ScheduledPayment.getTransactionType(payment),
            payment.getWriteoffAccount(),
            payment.getExpenseAccount(),
            payment.getCounteragent(),
            payment.getSum(),
            payment.getDepartment(),
            payment.getConception(),
            payment.getCashFlowCategory()
        );
    }

    public ScheduledPaymentTransaction(
        @org.jetbrains.annotations.NotNull final Guid id,
        @org.jetbrains.annotations.NotNull final Guid paymentId,
        @org.jetbrains.annotations.NotNull final Date dueDate,
        @org.jetbrains.annotations.NotNull final String number,
        final String orderNumber,
        final TransactionType type,
        final Account writeoffAccount,
        final Account expenseAccount,
        final User counteragent,
        final BigDecimal sum,
        final DepartmentEntity department,
        final Conception conception,
        final CashFlowCategory cashFlowCategory
    ) {
        // The from part carries the write-off account with no counteragent, the to part the
        // expense account with the counteragent; getWriteoffAccount, getExpenseAccount and
        // getCounteragent read them back from these parts.
        super(
            dueDate,
            type,
            new AccountingTransactionPart(writeoffAccount, null),
            new AccountingTransactionPart(expenseAccount, counteragent),
            sum
        );

        setId(id);
        setDocumentId(paymentId);
        setNum(number);
        setCashOrderNumber(orderNumber);
        setDepartment(department);
        setConception(conception);
        setCashFlowCategory(cashFlowCategory);

        // The payment id is kept twice, as document id and as cause event id, so both fields point
        // to the same scheduled payment.
        this.causeEventId = paymentId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCauseEventId() {
        return causeEventId;
    }

    public void setCauseEventId(@org.jetbrains.annotations.NotNull final Guid causeEventId) {
        this.causeEventId = causeEventId;
    }

    public Account getWriteoffAccount() { return getFromPart().getAccount(); }

    public Account getExpenseAccount() { return getToPart().getAccount(); }

    public User getCounteragent() { return getToPart().getCounteragent(); }

}
