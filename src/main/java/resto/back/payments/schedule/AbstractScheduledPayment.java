/*
 * Defines the shared state of a scheduled incoming or outgoing payment: one dated entry keyed by
 * its Guid and tied to a single department. The main constructor takes the number, due date and
 * department from the caller. It takes name, sum, type, accounts, counteragent, cash-flow category
 * and conception from an AbstractScheduledPaymentRequest, and keeps that request's id as
 * paymentRequestId. After construction the payment changes only through its own setters, and
 * getTransactionType maps its payment type onto the accounting TransactionType.
 */
package resto.back.payments.schedule;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.KeyedTimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Базовый класс для сущностей Исходящий платеж/Входящий платеж
 */
@DataClass
@MappedSuperclass
public abstract class AbstractScheduledPayment
        extends AbstractKeyedTimeTableItem<Guid> implements KeyedTimeTableItem<Guid>, DepartmentableEntity {

    /**
     * Property handle for the "id" field; its value is the same Guid that getKey returns.
     */
    public static final Property<Guid> ID = new Property<>("id");

    /**
     * Номер из заявки
     */
    @NotNull
    private String number;

    /**
     * Заявка на плановый платеж, на основании которой создана данная запись
     */
    @NotNull
    @org.hibernate.validator.NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid paymentRequestId;

    /**
     * Наименование из заявки
     */
    @NotNull
    private String name;

    /**
     * Дата платежа
     */
    @NotNull
    @org.hibernate.validator.NotNull
    private Date dueDate;

    /**
     * Тип платежа
     */
    @NotNull
    private ScheduledPaymentType paymentType;

    /**
     * Сумма
     */
    @NotNull
    @org.hibernate.validator.NotNull
    private BigDecimal sum;

    /**
     * Счет списания из заявки
     */
    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account writeoffAccount;

    /**
     * Счет прихода из заявки
     */
    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account expenseAccount;

    /**
     * Контрагент
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User counteragent;

    /**
     * Подразделение, которому принадлежит заявка на плановый платеж
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;

    /**
     * Категория ДДС
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CashFlowCategory cashFlowCategory;

    /**
     * Концепция.
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;

    /**
     * Отметка об оплате документа
     */
    private boolean paid = false;

    @ConstructorWithoutArgs
    protected AbstractScheduledPayment() {
        name = null;
        number = null;
        dueDate = null;
        department = null;
        paymentType = null;
        paymentRequestId = null;
        sum = null;
    }

    /**
     * The dueDate goes through DateUtils.copyDateNotNull both to the superclass constructor,
     * together with the id, and to this class's own field. Request values are read once here, so
     * later setter calls on the request do not alter this payment.
     */
    protected AbstractScheduledPayment(
            Guid id,
            @NotNull String number,
            @NotNull Date dueDate,
            @NotNull DepartmentEntity department,
            @NotNull AbstractScheduledPaymentRequest paymentRequest) {
        super(id, DateUtils.copyDateNotNull(dueDate));

        this.number = number;
        this.dueDate = DateUtils.copyDateNotNull(dueDate);
        this.department = department;

        // Only the request's id is stored, not the request object, and there is no setter, so the
        // link to the originating request is fixed at construction.
        paymentRequestId = paymentRequest.getId();
        name = paymentRequest.getName();
        sum = paymentRequest.getSum();
        paymentType = paymentRequest.getPaymentType();
        writeoffAccount = paymentRequest.getWriteoffAccount();
        expenseAccount = paymentRequest.getExpenseAccount();
        counteragent = paymentRequest.getCounteragent();
        cashFlowCategory = paymentRequest.getCashFlowCategory();
        conception = paymentRequest.getConception();
    }

    /**
     * Maps the incoming type to INCOMING_SCHEDULED_PAYMENT and the outgoing type to
     * OUTGOING_SCHEDULED_PAYMENT. Any other ScheduledPaymentType constant falls to default and
     * throws RestoException, so a new type needs a case here. A null payment type fails in the
     * switch itself with NullPointerException before default is reached.
     */
    @NotNull
    public static TransactionType getTransactionType(@NotNull AbstractScheduledPayment payment) {
        switch (payment.getPaymentType()) {
            case SCHEDULED_INCOMING_PAYMENT:
                return TransactionType.INCOMING_SCHEDULED_PAYMENT;
            case SCHEDULED_OUTGOING_PAYMENT:
                return TransactionType.OUTGOING_SCHEDULED_PAYMENT;
            default:
                throw RestoException.format("Unknown scheduled payment type: %s", payment.getPaymentType());
        }
    }

    /**
     * Always reports zero items, whatever the payment's state.
     */
    public int getItemsCount() {
        return 0;
    }

    /**
     * Key and id coincide: the keyed item's key is the payment's Guid id.
     */
    @Override
    public Guid getKey() {
        return getId();
    }

    @NotNull
    public Guid getPaymentRequestId() {
        return paymentRequestId;
    }

    @NotNull
    public String getNumber() {
        return number;
    }

    public void setNumber(@NotNull String number) {
        this.number = number;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public Date getDueDate() {
        return dueDate;
    }

    /**
     * Only the field read by getDueDate is reassigned, routed through DateUtils.copyDateNotNull as
     * in the constructor; getDueDate returns the stored object itself.
     */
    public void setDueDate(@NotNull Date dueDate) {
        this.dueDate = DateUtils.copyDateNotNull(dueDate);
    }

    @NotNull
    public ScheduledPaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(@NotNull ScheduledPaymentType paymentType) {
        this.paymentType = paymentType;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @Nullable
    public Account getWriteoffAccount() {
        return writeoffAccount;
    }

    public void setWriteoffAccount(@Nullable Account writeoffAccount) {
        this.writeoffAccount = writeoffAccount;
    }

    @Nullable
    public Account getExpenseAccount() {
        return expenseAccount;
    }

    public void setExpenseAccount(@Nullable Account expenseAccount) {
        this.expenseAccount = expenseAccount;
    }

    @Nullable
    public User getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(@Nullable User counteragent) {
        this.counteragent = counteragent;
    }

    /**
     * Implements DepartmentableEntity with a single department, which the constructor takes from
     * the caller rather than from the request, whose getDepartments returns a set.
     */
    @Override
    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@NotNull DepartmentEntity department) {
        this.department = department;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        this.cashFlowCategory = cashFlowCategory;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    public boolean isPaid() {
        return paid;
    }

    /**
     * paid starts false in every constructor through its field initializer and changes only
     * through this setter.
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
