/*
 * Holds one accounting transaction as a mutable record: its id, date, type, account, one or two
 * counteragents and sum. Around these it keeps optional links to a source document, audit data
 * (creation and edit times, editing user, session, auth, terminal) and the department, which it
 * exposes through the Departmentable getter. The full constructor fills the core fields and
 * derives the document type from the transaction type; the other optional fields stay null until
 * their setters run. Plain date setters go through DateUtils copy helpers, while the Max/Min
 * setters merge an incoming date with the stored one.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.back.employees.PenaltyOrBonusType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.front.CafeSessionProperties;
import resto.front.User;
import resto.front.card.AuthData;
import resto.utils.DateUtils;

/**
 * Проведение
 */
@DataClass
public class TransactionInfo implements Departmentable {

    /** Идентификатор */
    @NotNull
    private Guid id;

    /** Дата проведения */
    @NotNull
    private Date date;

    /** Номер проведения */
    @Nullable
    private String number;

    /**
     * Идентификатор документа, лежащего в основании проведения
     *
     * Если {@code null}, то проведение не имеет соответствующего ему документа
     */
    @DefaultNull
    @Nullable
    private Guid documentId;

    /** Тип проведения */
    @NotNull
    private TransactionType type;

    /**
     * Тип документа-инициатора.
     *
     * Если {@code null}, то проведение не имеет исходного документа
     */
    @DefaultNull
    @Nullable
    private DocumentType documentType;

    /**
     * Тип корректировки\премии.
     *
     * Если {@code null}, то проведение создано не как корректировка\премия.
     */
    @DefaultNull
    @Nullable
    private PenaltyOrBonusType penaltyOrBonusType;

    /** Счет проведения */
    private Account account;

    /** Контрагент проведения */
    @DefaultNull
    @Nullable
    private User counterAgent;

    /** Второй контрагент */
    @DefaultNull
    @Nullable
    private User secondCounterAgent;

    /** Сумма проведения */
    @NotNull
    private BigDecimal sum;

    /** Комментарий */
    @DefaultNull
    @Nullable
    private String comment;

    /* Указывает дату, на которую происходит списание\зачисление средств.
      Может отсутствовать.
     */
    @DefaultNull
    @Nullable
    private Date dateSecondary;

    /** Дата и время создания */
    @DefaultNull
    @Nullable
    private Date dateCreated;

    /** Дата и время последнего редактирования */
    @DefaultNull
    @Nullable
    private Date dateModified;

    /** Пользователь, последним редактировавший проведение */
    @DefaultNull
    @Nullable
    private User userModified;

    /** Сессия, на которой было создано/отредактировано проведение */
    @DefaultNull
    @Nullable
    private CafeSessionProperties session;

    /** Аутентификационные данные */
    @DefaultNull
    @Nullable
    private AuthData auth;

    /** Отображаемое представление аутентификационных данных */
    @DefaultNull
    @Nullable
    private String authStr;

    /** Устройство, с которого было создано проведение */
    @DefaultNull
    @Nullable
    private Terminal terminal;

    /** Идентификатор события, вызвавшего проведение */
    @DefaultNull
    @Nullable
    private Guid causeEventId;

    /** Подразделение (отделение), в рамках которого было создано проведение */
    @DefaultNull
    @Nullable
    private DepartmentEntity department;

    /** Направление, на котором было создано проведение */
    @DefaultNull
    @Nullable
    private Conception conception;

    /**
     * Cash flow category of the transaction; nullable, set through the full constructor or its
     * setter, and printed by toString.
     */
    @DefaultNull
    @Nullable
    private CashFlowCategory cashFlowCategory;

    /**
     * Cash order number; nullable, set through the full constructor or its setter, and not printed
     * by toString.
     */
    @DefaultNull
    @Nullable
    private String cashOrderNumber;

    /**
     * No-argument constructor marked ConstructorWithoutArgs from resto.db: id, date and type start
     * null despite their NotNull marks, so they must be set through the setters before getId,
     * getDate or getType are relied on.
     */
    @ConstructorWithoutArgs
    protected TransactionInfo() {
        // Sum starts at zero rather than null, so getSum and the sum.toPlainString() call in
        // toString do not meet a null sum on an unfilled object.
        this.sum = BigDecimal.ZERO;
        this.id = null;
        this.date = null;
    }

    /**
     * documentId, dateSecondary, dateCreated, dateModified, userModified, session, auth, authStr,
     * terminal, causeEventId and conception are not parameters here and stay null until their
     * setters are called.
     */
    public TransactionInfo(@NotNull Guid id,
                           @NotNull Date date,
                           @Nullable String number,
                           @NotNull TransactionType type,
                           @Nullable PenaltyOrBonusType penaltyOrBonusType,
                           Account account,
                           @Nullable User counterAgent,
                           @Nullable User secondCounterAgent,
                           @NotNull BigDecimal sum,
                           @Nullable String comment,
                           @Nullable DepartmentEntity department,
                           @Nullable CashFlowCategory cashFlowCategory,
                           @Nullable String cashOrderNumber) {

        this.sum = BigDecimal.ZERO;

        this.id = id;
        this.date = DateUtils.copyDateNotNull(date);
        this.number = number;
        this.type = type;
        // The document type is derived from the transaction type only here; setType does not
        // recompute it, so after changing the type call setDocumentType as well if the two must
        // stay consistent.
        this.documentType = DocumentType.fromTransactionType(type);
        this.penaltyOrBonusType = penaltyOrBonusType;
        this.account = account;
        this.counterAgent = counterAgent;
        this.secondCounterAgent = secondCounterAgent;
        this.sum = sum;
        this.comment = comment;
        this.department = department;
        this.cashFlowCategory = cashFlowCategory;
        this.cashOrderNumber = cashOrderNumber;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    /**
     * Returns the stored Date itself; since Date is mutable, a caller that changes the returned
     * object changes this transaction's date.
     */
    @NotNull
    public Date getDate() {
        return date;
    }

    @Nullable
    public String getNumber() {
        return number;
    }

    public void setNumber(@Nullable String number) {
        this.number = number;
    }

    @Nullable
    public Guid getDocumentId() {
        return documentId;
    }

    public void setDocumentId(@Nullable Guid documentId) {
        this.documentId = documentId;
    }

    @NotNull
    public TransactionType getType() {
        return type;
    }

    @Nullable
    public PenaltyOrBonusType getPenaltyOrBonusType() {
        return penaltyOrBonusType;
    }

    public Account getAccount() {
        return account;
    }

    @Nullable
    public User getCounterAgent() {
        return counterAgent;
    }

    @Nullable
    public User getSecondCounterAgent() {
        return secondCounterAgent;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(@Nullable Date dateModified) {
        this.dateModified = DateUtils.copyDate(dateModified);
    }

    /**
     * Merge setter: keeps whichever of the stored and given modification dates is greater under
     * DATE_NULL_FIRST_ORDERING, e.g. stored 12:00 and given 11:30 leaves 12:00, while given 12:30
     * replaces it; the kept value is assigned without going through copyDate, unlike
     * setDateModified.
     */
    public void setDateModifiedMax(@Nullable Date dateModified) {
        Date date = DateUtils.DATE_NULL_FIRST_ORDERING.max(this.dateModified, dateModified);
        this.dateModified = date;
    }

    @Nullable
    public Date getDateSecondary() {
        return dateSecondary;
    }

    public void setDateSecondary(@Nullable Date dateSecondary) {
        this.dateSecondary = DateUtils.copyDate(dateSecondary);
    }

    /**
     * Same merge as setDateModifiedMax applied to the secondary date: the greater of the stored
     * and given values under DATE_NULL_FIRST_ORDERING is kept.
     */
    public void setDateSecondaryMax(@Nullable Date dateSecondary) {
        Date date = DateUtils.DATE_NULL_FIRST_ORDERING.max(this.dateSecondary, dateSecondary);
        this.dateSecondary = date;
    }

    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@Nullable Date dateCreated) {
        this.dateCreated = DateUtils.copyDate(dateCreated);
    }

    /**
     * Merge in the opposite direction: keeps the smaller of the stored and given creation dates
     * under DATE_NULL_LAST_ORDERING, e.g. stored 12:00 and given 11:30 leaves 11:30, so repeated
     * calls settle on the earliest creation time passed in.
     */
    public void setDateCreatedMin(@Nullable Date dateCreated) {
        Date date = DateUtils.DATE_NULL_LAST_ORDERING.min(this.dateCreated, dateCreated);
        this.dateCreated = date;
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    public void setUserModified(@Nullable User userModified) {
        this.userModified = userModified;
    }

    @Nullable
    public CafeSessionProperties getSession() {
        return session;
    }

    public void setSession(@Nullable CafeSessionProperties session) {
        this.session = session;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    @Nullable
    public AuthData getAuth() {
        return auth;
    }

    public void setAuth(@Nullable AuthData auth) {
        this.auth = auth;
    }

    @Nullable
    public String getAuthStr() {
        return authStr;
    }

    public void setAuthStr(@Nullable String authStr) {
        this.authStr = authStr;
    }

    @Nullable
    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(@Nullable Terminal terminal) {
        this.terminal = terminal;
    }

    @Nullable
    public Guid getCauseEventId() {
        return causeEventId;
    }

    public void setCauseEventId(@Nullable Guid causeEventId) {
        this.causeEventId = causeEventId;
    }

    public void setCounterAgent(@Nullable User counterAgent) {
        this.counterAgent = counterAgent;
    }

    public void setId(@NotNull Guid id) {
        this.id = id;
    }

    public void setDate(@NotNull Date date) {
        this.date = DateUtils.copyDateNotNull(date);
    }

    public void setType(@NotNull TransactionType type) {
        this.type = type;
    }

    public void setPenaltyOrBonusType(@Nullable PenaltyOrBonusType penaltyOrBonusType) {
        this.penaltyOrBonusType = penaltyOrBonusType;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @Nullable
    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(@Nullable DocumentType documentType) {
        this.documentType = documentType;
    }

    /**
     * Implements the Departmentable contract; returns null when no department was given to the
     * constructor or setDepartment.
     */
    @Override
    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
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
    public String getCashOrderNumber() {
        return cashOrderNumber;
    }

    public void setCashOrderNumber(@Nullable String cashOrderNumber) {
        this.cashOrderNumber = cashOrderNumber;
    }

    /**
     * Starts from the neutral labels account, counterAgent and secondCounterAgent and prefixes the
     * output with the runtime class's simple name, so subclasses print under their own name.
     */
    @Override
    public String toString() {
        String accountCaption = "account";
        String secondCounterAgentCaption = "secondCounterAgent";
        String counterAgentCaption = "counterAgent";
        // toPlainString keeps the sum free of exponent notation, e.g. a sum of 1E+3 prints as
        // 1000.
        String sumStr = sum.toPlainString();

        // For an AccountRegisterRecord, labels and sign follow its toFlag: with toFlag true the
        // account and second counteragent are printed as the "from" side, the counteragent as
        // "to", and the sum as stored; with toFlag false the sides swap and the sum is negated, so
        // a stored 150.00 prints as sum=-150.00.
        if (this instanceof AccountRegisterRecord) {
            AccountRegisterRecord accountRegisterRecord = (AccountRegisterRecord) this;
            boolean toFlag = accountRegisterRecord.isToFlag();
            accountCaption = (toFlag ? "from" : "to") + "Account";
            secondCounterAgentCaption = (toFlag ? "from" : "to") + "CounterAgent";
            counterAgentCaption = (toFlag ? "to" : "from") + "CounterAgent";
            sumStr = ((toFlag) ? getSum() : getSum().negate()).toPlainString();
        }

        // A null comment prints as comment='' instead of comment='null'; number gets no such
        // handling and prints as number='null' when absent.
        String commentStr = comment == null ? "" : comment;

        // Only part of the state is printed: cashOrderNumber, penaltyOrBonusType and the audit,
        // session, auth and terminal fields are left out.
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", date=" + DateUtils.format(DateUtils.TIMESTAMP_FORMAT, date) +
                ", dateSecondary=" + DateUtils.format(DateUtils.TIMESTAMP_FORMAT, dateSecondary) +
                ", number='" + number + '\'' +
                ", type=" + type +
                ", " + accountCaption + "=" + account +
                ", " + secondCounterAgentCaption + "=" + secondCounterAgent +
                ", " + counterAgentCaption + "=" + counterAgent +
                ", sum=" + sumStr +
                ", comment='" + commentStr + '\'' +
                ", conception=" + conception +
                ", cashFlowCategory=" + cashFlowCategory +
                ", documentId=" + documentId +
                ", documentType=" + documentType +
                ", department=" + department +
                '}';
    }
}
