/*
 * Persisted user action event for a cash pay-in or pay-out, stored with the other UserActionEvent
 * rows under discriminator PIOE. The constructor takes the cash register from the group and
 * freezes the counter agent's name into paymentOwner. processRules then saves a
 * PayInOutTransaction built from this event and adds sum to that register's cash. accountTo,
 * cashFlowCategory and actualDate are filled only through their setters.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.config.Group;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.FrontSourceEntity;
import resto.db.hibernate.HibernateUtil;
import resto.devices.CashRegister;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.User;
import resto.front.card.AuthData;
import resto.utils.DateUtils;

/**
 * Добавление или выемка средств из кассы
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("PIOE")
@FrontSourceEntity(
        override = {
                "date ? getSessionOperationalDay(uaEvent.getSessionId())"
        }
)
public class PayInOutEvent extends UserActionEvent {

    /**
     * Кассир.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User cashier;

    /**
     * Тип транзакции.
     */
    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 20)
    private TransactionType type;

    /**
     * Контрагент.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User counterAgent;

    /**
     * Строковое представление владельца денежной операции.
     */
    private String paymentOwner;

    /**
     * Кассовый аппарат.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CashRegister cashRegister;

    /**
     * Сумма, на которую изменяется баланс.
     */
    private BigDecimal sum;

    /**
     * Счет для учета прихода/расхода.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account account;

    /**
     * Счет назначения для трансфера.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Account accountTo;

    /**
     * Категория ДДС.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private CashFlowCategory cashFlowCategory;

    /**
     * Фактическая дата операции.
     */
    @DefaultNull
    @Nullable
    private Date actualDate;

    // Leaves every field null, so the setters must fill cashRegister and sum before processRules
    // is called.
    @ConstructorWithoutArgs(publicInSharp = true)
    public PayInOutEvent() {
    }

    // group must be non-null because its cash register is read here. The register is captured at
    // this moment and is not looked up again later. accountTo, cashFlowCategory and actualDate
    // stay null.
    public PayInOutEvent(Date date, TransactionType type, UserActionEventType eventType, Account account, User counterAgent, Group group,
                         BigDecimal sum, String comment, User cashier, AuthData auth) {
        super(date, eventType, auth);

        this.type = type;
        this.cashier = cashier;
        this.cashRegister = group.getCashRegister();
        this.sum = sum;
        this.counterAgent = counterAgent;
        // The name is stored as text. Renaming the user later, or calling setCounterAgent, does
        // not change paymentOwner. A missing counter agent is stored as "---".
        this.paymentOwner = counterAgent == null ? "---" : counterAgent.getName();
        setComment(HibernateUtil.trimComment(comment));
        this.account = account;
    }

    public User getCashier() {
        return cashier;
    }

    public User getCounterAgent() {
        return counterAgent;
    }

    public String getPaymentOwner() {
        return paymentOwner;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public TransactionType getType() {
        return type;
    }

    public CashRegister getCashRegister() {
        return cashRegister;
    }

    public Account getAccount() {
        return account;
    }

    // The transaction is saved before the cash changes. The sum goes to addToCash unchanged, and
    // type is not consulted here.
    public void processRules() {
        final PayInOutTransaction tr = new PayInOutTransaction(this);

        tr.save();
        getCashRegister().addToCash(getSum());
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    // Does not touch paymentOwner, so call setPaymentOwner as well to keep the two in step.
    public void setCounterAgent(User counterAgent) {
        this.counterAgent = counterAgent;
    }

    public void setPaymentOwner(String paymentOwner) {
        this.paymentOwner = paymentOwner;
    }

    // Changes which register processRules credits.
    public void setCashRegister(CashRegister cashRegister) {
        this.cashRegister = cashRegister;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    // Returns the stored instance itself, so a caller that mutates it changes this event's date.
    @Nullable
    public Date getActualDate() {
        return actualDate;
    }

    public void setActualDate(@Nullable Date actualDate) {
        // Сохраняем копию переданной даты
        this.actualDate = DateUtils.copyDate(actualDate);
    }

    public @Nullable Account getAccountTo() {
        return accountTo;
    }

    public void setAccountTo(@Nullable Account accountTo) {
        this.accountTo = accountTo;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        this.cashFlowCategory = cashFlowCategory;
    }
}
