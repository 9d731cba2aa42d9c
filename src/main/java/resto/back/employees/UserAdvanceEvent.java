package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;

import resto.back.accounting.Account;
import resto.db.FrontSourceEntity;
import resto.db.hibernate.HibernateUtil;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Событие выдачи аванса
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("UADE")
@Deprecated
@FrontSourceEntity(override = "date ? getSessionOperationalDay(uaEvent.getSessionId())")
public class UserAdvanceEvent extends UserActionEvent {

    /**
     * Сотрудник который получил аванс
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User employee;

    /**
     * Аккаунт для учета средств
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account account;

    /**
     * Дата и время транзакции
     */
    private Date transactionDate;

    /**
     * Сумма
     */
    private BigDecimal sum;

    protected UserAdvanceEvent() {
    }

    /**
     * Создаёт событие
     *
     * @param employee    сотрудник, получивший аванс
     * @param date        дата и время
     * @param account     аккаунт для учета средств
     * @param sum         сумма аванса
     * @param comment     дополнительная информация
     */
    public UserAdvanceEvent(User employee, Date date, Account account, BigDecimal sum, String comment) {
        // The third argument passed to UserActionEvent is always null here.
        super(date, UserActionEventType.ADVANCE, null);

        this.employee = employee;
        // The event date and transactionDate start out equal, but transactionDate holds its own
        // copy of the Date.
        this.transactionDate = DateUtils.copyDate(date);
        this.account = account;
        this.sum = sum;

        // The comment is shortened with HibernateUtil.trimComment before it is stored.
        setComment(HibernateUtil.trimComment(comment));
    }

    /**
     * Возвращает сотрудника, которому был выдан аванс
     *
     * @return сотрудник
     */
    public User getEmployee() {
        return employee;
    }

    /**
     * Возвращает дату и время транзакции
     *
     * @return дата и время
     */
    public Date getTransactionDate() {
        return transactionDate;
    }

    /**
     * Возвращает аккаунт для учета средств
     *
     * @return аккаунт
     */
    public Account getAccount() {
        return account;
    }

    /**
     * Возвращает сумму аванса
     *
     * @return сумма
     */
    public BigDecimal getSum() {
        return sum;
    }
}
