/*
 * Holds the terms of a scheduled-payment request document: name, first and last payment dates, an
 * embedded ScheduledPeriod, a sum, optional accounts, counteragent and cash-flow category, and an
 * optional set of departments. It extends AbstractDocument but has no item lines and reacts to no
 * status change. Its fields are the terms AbstractScheduledPayment reads when it builds a payment
 * from a request. Subclasses supply getPaymentType, which that payment copies along with the other
 * fields.
 */
package resto.back.payments.schedule;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.Named;

/**
 * Базовый класс для сущностей Заявка на исходящий платеж/Заявка на входящий платеж
 */
@MappedSuperclass
@DataClass
public abstract class AbstractScheduledPaymentRequest extends AbstractDocument<DocumentItem.None> implements Named {

    /**
     * Наименование
     */
    @NotNull
    private String name;

    /**
     * Дата первого платежа
     */
    @NotNull
    @org.hibernate.validator.NotNull
    private Date start;

    /**
     * Дата последнего платежа
     */
    @NotNull
    @org.hibernate.validator.NotNull
    private Date end;

    /**
     * Периодичность платежа
     */
    @NotNull
    @Embedded
    private ScheduledPeriod period;

    /**
     * Сумма
     */
    @NotNull
    @org.hibernate.validator.NotNull
    private BigDecimal sum;

    /**
     * Счет списания
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account writeoffAccount;

    /**
     * Счет прихода
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account expenseAccount;

    /**
     * Получатель/отправитель платежа
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User counteragent;

    /**
     * Категория ДДС
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CashFlowCategory cashFlowCategory;

    /**
     * Набор ссылок на подразделения к которым привязан документ
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "AbstractScheduledPaymentRequest"),
                    @Parameter(name = "fieldName", value = "departments") })
    private Set<DepartmentEntity> departments;

    @ConstructorWithoutArgs
    protected AbstractScheduledPaymentRequest() {
        name = null;
        start = null;
        end = null;
        sum = null;
        period = null;
    }

    /**
     * id, documentNumber and dateIncoming go to AbstractDocument; start and end pass through
     * DateUtils.copyDateNotNull while period and sum are stored as given. The optional fields
     * start null and are set only through setters.
     */
    protected AbstractScheduledPaymentRequest(
            @NotNull Guid id,
            @NotNull String documentNumber,
            @NotNull Date dateIncoming,
            @NotNull String name,
            @NotNull Date start,
            @NotNull Date end,
            @NotNull ScheduledPeriod period,
            @NotNull BigDecimal sum) {
        super(id, documentNumber, dateIncoming);

        this.name = name;
        this.start = DateUtils.copyDateNotNull(start);
        this.end = DateUtils.copyDateNotNull(end);
        this.period = period;
        this.sum = sum;
    }

    /**
     * A status change of this document triggers no further action in this class.
     */
    @Override
    public void fireDocumentStatusChanged(@Nullable AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        // NO-OP
    }

    /**
     * Returns what getModifiableItems gives, which here is Collections.emptyList(); that list is
     * immutable, so any attempt to add to it throws UnsupportedOperationException.
     */
    @Override
    @NotNull
    public List<DocumentItem.None> getItems() {
        return getModifiableItems();
    }

    @Override
    protected List<DocumentItem.None> getModifiableItems() {
        return Collections.emptyList();
    }

    /**
     * May return null as well as an empty set, so callers must handle both cases.
     */
    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(@Nullable Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public Date getStart() {
        return start;
    }

    /**
     * Like the constructor, routes the date through DateUtils.copyDateNotNull; getStart and getEnd
     * hand back the stored objects.
     */
    public void setStart(@NotNull Date start) {
        this.start = DateUtils.copyDateNotNull(start);
    }

    @NotNull
    public Date getEnd() {
        return end;
    }

    public void setEnd(@NotNull Date end) {
        this.end = DateUtils.copyDateNotNull(end);
    }

    @NotNull
    public ScheduledPeriod getPeriod() {
        return period;
    }

    public void setPeriod(@NotNull ScheduledPeriod period) {
        this.period = period;
    }

    /**
     * Each subclass fixes the incoming or outgoing type here; AbstractScheduledPayment copies the
     * value and getTransactionType maps it, throwing for any type other than the two scheduled
     * ones.
     */
    @NotNull
    public abstract ScheduledPaymentType getPaymentType();

    /**
     * A payment built from this request takes this sum as its own amount at construction, so
     * changing it later leaves payments already built unchanged.
     */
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

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        this.cashFlowCategory = cashFlowCategory;
    }
}
