/*
 * Models one double-entry accounting transaction, stored through Hibernate, that moves a sum from
 * a "from" part to a "to" part. Each part carries an account, a counteragent, a product and an
 * amount. All public constructors funnel into one protected constructor. That constructor
 * validates a TransactionSettings, copies it and stamps created and modified operation info taken
 * from the terminal session. Setters wrap their changes in updating()/update(). save, merge,
 * mergeSaveOrUpdate and update first run onBeforeSave, which checks the date period, rounds store
 * amounts and derives a missing department from the stores. Forced delete and merge run inside a
 * store session. The static Part descriptors and the PartType enum give query properties for each
 * side.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.type.IntegerType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;
import org.springframework.util.StringUtils;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.stub.StubDocument;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.FunctionProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.math.Decimal;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Бухгалтерская проводка, отображается в БД в таблицу AccountingTransaction
 */
@Entity
@RootCachedEntity(loader = AccountingTransactionLoader.class, inheritance = true)
@AccessType("field")
@DiscriminatorColumn(name = "dtype", length = 8, discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("AT")
@TableIndexes(inheritIndexes = false, value = {

        @TableIndex(columnNames = "date", clustered = true),

        @TableIndex(columnNames = "documentId", filteringCondition = "documentId IS NOT NULL", filteringIsOptional = true),

        @TableIndex(name = "AccountingTransaction_department_revision", columnNames = {"department", "revision"}),

        @TableIndex(name = "AccountingTransaction_SalaryReport_From", columnNames = {"from_account", "date", "department", "from_counteragent"}, includedColumnNames = {"sum", "to_account", "type", "penaltyOrBonusType", "documentId"}, filteringCondition = "from_account='%s'", filteringConditionProvider = IndexFilterByAccountConditionProvider.EmployeeCurrentLayabilities.class),
        @TableIndex(name = "AccountingTransaction_SalaryReport_To", columnNames = {"to_account", "date", "department", "to_counteragent"}, includedColumnNames = {"sum", "from_account", "type", "penaltyOrBonusType", "documentId"}, filteringCondition = "to_account='%s'", filteringConditionProvider = IndexFilterByAccountConditionProvider.EmployeeCurrentLayabilities.class),
        @TableIndex(columnNames = "session_id", filteringCondition = "session_id IS NOT NULL"),
        @TableIndex(columnNames = "orderId", filteringCondition = "orderId IS NOT NULL"),

        // используется для OLAP-отчета о продажах
        @TableIndex(name = "AccountingTransaction_OlapSalesReport", columnNames = {"orderId", "dtype", "date"}, includedColumnNames = {"sum", "sumNds", "to_account", "type", "paymentType", "to_counteragent", "cardNumber", "cardOwnerCompany", "cardTypeName", "currency", "currencyRate", "sumInCurrency"}, filteringCondition = "orderId IS NOT NULL"),

        @TableIndex(columnNames = "attendanceEntry_id", filteringCondition = "attendanceEntry_id IS NOT NULL"),
        @TableIndex(columnNames = "scheduleItem_id", filteringCondition = "scheduleItem_id IS NOT NULL"),
        @TableIndex(columnNames = "causeEvent_id", filteringCondition = "causeEvent_id IS NOT NULL"),
        @TableIndex(columnNames = "cashOrderNumber", filteringCondition = AccountingTransaction.CASH_ORDER_NUMBER_NOT_EMPTY_CONDITION),

        @TableIndex(columnNames = {"paymentType", "type", "orderId"}, includedColumnNames = "sum", filteringCondition = "paymentType IS NOT NULL"),

        @TableIndex(columnNames = "type", includedColumnNames = "id", filteringCondition = "type <> 'SWROFF' AND type <> 'OUTINV' AND type <> 'WROFF' AND type <> 'PROD' AND type <> 'TRANS' AND type <> 'SRWRF'")
})
@Sparse(exceptColumns = {"from_account", "to_account"})
@FrontSourceEntity(
        override = {
                "         date    ?                                     session.getDate()",//кассовая дата
                "dateSecondary null                            getCreatedInfo().getDate()",//фактическая дата
                "   to.account    ? CafeSetup.getCafe().getChartOfAccounts().getNonCash()",
                "   conception null                      getSessionPosConception(session)"
        }
)
public class AccountingTransaction extends RestoEvent implements Validatable, Conceptual {
    // Filter of the cashOrderNumber index; it excludes both NULL and empty-string numbers, so only
    // rows with a real number are indexed.
    public static final String CASH_ORDER_NUMBER_NOT_EMPTY_CONDITION = "cashOrderNumber IS NOT NULL AND cashOrderNumber <> ''";
    // Query-property descriptors whose paths start with "from." and "to.", matching the embedded
    // from and to fields; PartType and getPartProperties pick between them.
    public static final Part FROM = new Part("from.");
    public static final Part TO = new Part("to.");
    // Общие свойства
    public static final ComparableProperty<Decimal> SUM = new ComparableProperty<>("sum");
    public static final ComparableProperty<BigDecimal> SUM_NDS = new ComparableProperty<>("sumNds");
    public static final IndexedProperty<TransactionType> TYPE = new IndexedProperty<>("type");
    public static final Property<CashFlowCategory> CASH_FLOW_CATEGORY = new Property<>("cashFlowCategory");
    public static final ComparableProperty<String> CASH_ORDER_NUMBER = new ComparableProperty<>("cashOrderNumber");
    public static final ComparableProperty<String> NUM = new ComparableProperty<>("num");
    public static final Property<Guid> DOCUMENT_ID = new Property<>("documentId");
    public static final Property<Guid> DOCUMENT_ITEM_ID = new Property<>("documentItemId");
    public static final Property<String> COMMENT = new Property<>("comment");
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");
    public static final Property<Conception> CONCEPTION = new Property<>("conception");
    // SQL sign(?) applied to the sum column and read as an integer, so a query can tell negative,
    // zero and positive sums apart.
    public static final FunctionProperty<Integer> SUM_SIGN = new FunctionProperty<>("sign(?)", Collections.singletonList(SUM), new IntegerType());

    // Goes through getCauseEntityId, which in this class returns documentId.
    public static final Function<AccountingTransaction, Guid> FUNCTION_CAUSE_ID = AccountingTransaction::getCauseEntityId;
    public static final Function<AccountingTransaction, Guid> FUNCTION_SESSION_ID = AccountingTransaction::getSessionId;
    public static final Function<AccountingTransaction, Guid> FUNCTION_DOCUMENT_ID = AccountingTransaction::getDocumentId;
    public static final Function<AccountingTransaction, TransactionType> FUNCTION_TYPE = AccountingTransaction::getType;
    public static final Function<AccountingTransaction, BigDecimal> FUNCTION_SUM = AccountingTransaction::getSum;
    // Returns null instead of failing when the from part is absent.
    public static final Function<AccountingTransaction, User> FUNCTION_COUNTERAGENT_FROM = transaction -> transaction.from != null ? transaction.from.getCounteragent() : null;
    // Department the transaction had before setDepartmentWithBackup replaced it.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected DepartmentEntity originDepartment;
    // The type supplies the part types of each side, which drive validatePart, onBeforeSavePart
    // and the null-sum check in setSum.
    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 20)
    @org.hibernate.validator.NotNull
    private TransactionType type;
    // Stored in the columns modified and userModified; the constructor fills it from the terminal
    // session.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "modified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @DefaultNull
    private OperationInfo modifiedInfo;
    // Assigned once in each constructor; the no-arg constructor leaves it null, and
    // getDateSecondary allows for that.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "created")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated"))
    })
    @DefaultNull
    private final OperationInfo createdInfo;
    // setFromPart stores the result of unmodifiable() here, not the object passed in.
    @Embedded
    @org.hibernate.validator.NotNull
    @NotNull
    private AccountingTransactionPart from;
    @Embedded
    @org.hibernate.validator.NotNull
    @NotNull
    private AccountingTransactionPart to;
    // Held as Decimal; getSum turns it into BigDecimal after passing it through
    // DecimalUtils.guardNulls.
    @Type(type = "resto.db.hibernate.type.DecimalType")
    protected Decimal sum;
    @DefaultNull
    @Nullable
    protected BigDecimal sumNds;
    @Nullable
    private String num;
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid documentId;
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid documentItemId;
    @Column(length = 2000)
    @Nullable
    protected String comment;

    // идентификатор сессии
    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;
    // Starts as a copy of the creation date; when it is null, getDateSecondary falls back to
    // createdInfo.
    @DefaultNull
    @Nullable
    private Date dateSecondary;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Conception conception;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private CashFlowCategory cashFlowCategory;

    @DefaultNull
    @Nullable
    private String cashOrderNumber;

    // true gives TO, false gives FROM, the same convention getPart(boolean) uses.
    public static Part getPartProperties(boolean to) {
        return to ? TO : FROM;
    }

    // Used by the persistence layer; it sets the final and required fields to null, so only the
    // persistence layer should fill this object.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountingTransaction() {
        from = null;
        to = null;
        createdInfo = null;
    }

    /**
     * Создает проводку без документа
     */
    public AccountingTransaction(Date date, TransactionType type,
                                 AccountingTransactionPart from,
                                 AccountingTransactionPart to,
                                 BigDecimal sum) {

        // Wraps the arguments in TransactionSettings; the chain ends in the protected constructor
        // with a fresh Guid and no document, document number, conception or item.
        this(new TransactionSettings(date, type, from, to, sum));
    }

    public AccountingTransaction(LocalDateTime date, TransactionType type,
                                 AccountingTransactionPart from,
                                 AccountingTransactionPart to,
                                 BigDecimal sum) {

        // Joda's toDateTime() places the local date-time in the default time zone before
        // converting it to java.util.Date.
        this(date.toDateTime().toDate(), type, from, to, sum);
    }

    public AccountingTransaction(TransactionSettings settings) {
        // Generates a new Guid for the transaction.
        this(Guid.next(), settings);
    }

    public AccountingTransaction(Guid id, TransactionSettings settings) {
        // A transaction without a document: document id, number, conception and item id are all
        // null, so num comes from the settings.
        this(id, settings, null, null, null, null);
    }

    public AccountingTransaction(TransactionSettings settings, @NotNull AbstractDocument<?> doc) {
        // Takes the document's id, number and conception; the number wins over any num in the
        // settings.
        this(Guid.next(), settings, doc.getId(), doc.getDocumentNumber(), doc.getConception(), null);
    }

    public <TItem extends resto.db.Entity & DocumentItem> AccountingTransaction(TransactionSettings settings, @NotNull AbstractDocument<?> doc, @NotNull TItem item) {
        // Like the document constructor, and also records the id of the document item that caused
        // the transaction.
        this(Guid.next(), settings, doc.getId(), doc.getDocumentNumber(), doc.getConception(), item.getId());
    }

    // The single constructor every public one reaches. settings.validate() runs right after the
    // base constructor and before any field is copied. The number used is documentNumber if it is
    // non-null, else settings.getNum(). For example, a document numbered "12" overrides the
    // settings num, and with no document the settings num is kept.
    protected AccountingTransaction(Guid id, TransactionSettings settings, Guid documentId,
                                    String documentNumber, @Nullable Conception conception, Guid documentItemId) {
        super(id, settings.getDate());
        settings.validate();

        type = settings.getType();
        from = settings.getFrom();
        to = settings.getTo();
        sum = Decimal.valueOf(settings.getSum());
        // modifiedInfo and createdInfo each come from a separate getOperationInfo() call rather
        // than sharing one object.
        modifiedInfo = TerminalSessionImpl.getOperationInfo();
        createdInfo = TerminalSessionImpl.getOperationInfo();
        // dateSecondary starts equal to the creation date; copyDateNotNull expects createdInfo's
        // date to be present here.
        dateSecondary = DateUtils.copyDateNotNull(createdInfo.getDate());
        department = settings.getDepartment();
        // Sets the comment without updating()/update(), because the object is still being built.
        setCommentInternal(settings.getComment());
        sessionId = settings.getSessionId();
        cashFlowCategory = settings.getCashFlowCategory();
        fillDocumentAndItemInfoInternal(documentId, documentNumber == null ? settings.getNum() : documentNumber, conception, documentItemId);
    }

    // A plain transaction reports zero items.
    public int getItemsCount() {
        return 0;
    }

    // Writes the four document fields directly, with no updating()/update() calls; the constructor
    // and the fillDocument* methods share it.
    private void fillDocumentAndItemInfoInternal(Guid docId, @Nullable String number,
                                                 @Nullable Conception docConception, Guid docItemId) {
        this.documentId = docId;
        this.num = number;
        this.conception = docConception;
        this.documentItemId = docItemId;
    }

    @Nullable
    public DepartmentEntity getOriginDepartment() {
        return originDepartment;
    }

    // Wrapped in updating()/update() so that the change goes through the update path.
    public void setOriginDepartment(@Nullable DepartmentEntity originDepartment) {
        updating();
        this.originDepartment = originDepartment;
        update();
    }

    // Backs up the current department when there is no backup yet or the new value differs.
    // Example: department A with no backup, then set B: origin becomes A and department becomes B.
    // Set A again: B differs from A, so origin becomes B. Set A once more: A equals A and a backup
    // exists, so origin stays B.
    public void setDepartmentWithBackup(@Nullable DepartmentEntity department) {
        if (originDepartment == null
                || !this.department.equals(department)) {
            setOriginDepartment(this.department);
        }
        setDepartment(department);
    }

    public TransactionType getType() {
        return type;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(OperationInfo modifiedInfo) {
        this.modifiedInfo = modifiedInfo;
    }

    public AccountingTransactionPart getFromPart() {
        return from;
    }

    public AccountingTransactionPart getToPart() {
        return to;
    }

    // true selects the to part, false the from part.
    public AccountingTransactionPart getPart(boolean toPart) {
        return toPart ? to : from;
    }

    // Delegates to the enum constant, so FROM and TO each decide which part they return.
    public AccountingTransactionPart getPart(PartType partType) {
        return partType.getPartOf(this);
    }

    // Compares with equals, so an equal part causes no update events; only a real change is
    // stored, as unmodifiable(), between updating() and update().
    public void setFromPart(AccountingTransactionPart newFromPart) {
        if (!from.equals(newFromPart)) {
            updating();
            from = newFromPart.unmodifiable();
            update();
        }
    }

    public void setToPart(AccountingTransactionPart newToPart) {
        if (!to.equals(newToPart)) {
            updating();
            to = newToPart.unmodifiable();
            update();
        }
    }

    public void setPart(boolean toPart, AccountingTransactionPart part) {
        if (toPart) {
            setToPart(part);
        } else {
            setFromPart(part);
        }
    }

    //accounts
    public Account getAccountFrom() {
        return from.getAccount();
    }

    // The usual way to edit one field of a part: take getModifiable(), change it, then hand it to
    // setFromPart, which detects the change and stores it.
    public void setAccountFrom(Account accountFrom) {
        ModifiableAccountingTransactionPart part = getFromPart().getModifiable();
        part.setAccount(accountFrom);
        setFromPart(part);
    }

    public Account getAccountTo() {
        return to.getAccount();
    }

    // Same edit pattern for the to side, going through setToPart.
    public void setAccountTo(Account accountTo) {
        ModifiableAccountingTransactionPart part = to.getModifiable();
        part.setAccount(accountTo);
        setToPart(part);
    }

    //counteragents
    public User getCounteragentFrom() {
        return from.getCounteragent();
    }

    public void setCounteragentFrom(User counteragentFrom) {
        ModifiableAccountingTransactionPart part = getFromPart().getModifiable();
        part.setCounteragent(counteragentFrom);
        setFromPart(part);
    }

    public User getCounteragentTo() {
        return to.getCounteragent();
    }

    public void setCounteragentTo(User counteragentTo) {
        ModifiableAccountingTransactionPart part = to.getModifiable();
        part.setCounteragent(counteragentTo);
        setToPart(part);
    }

    //products
    public Product getProductTo() {
        return to.getProduct();
    }

    public void setProductTo(Product product) {
        ModifiableAccountingTransactionPart part = to.getModifiable();
        part.setProduct(product);
        setToPart(part);
    }

    public Product getProductFrom() {
        return getFromPart().getProduct();
    }

    public void setProductFrom(Product product) {
        ModifiableAccountingTransactionPart part = getFromPart().getModifiable();
        part.setProduct(product);
        setFromPart(part);
    }

    //amounts
    public BigDecimal getAmountFrom() {
        return getFromPart().getAmount();
    }

    public void setAmountFrom(BigDecimal newAmount) {
        setAmount(false, newAmount);
    }

    // Unlike the part setters, this changes the amount on the existing part object instead of
    // replacing it. DecimalUtils.areEqual skips updates that change nothing.
    private void setAmount(boolean to, BigDecimal newAmount) {
        AccountingTransactionPart part = getPart(to);
        if (!DecimalUtils.areEqual(part.getAmount(), newAmount)) {
            updating();
            part.setAmount(newAmount);
            update();
        }
    }

    public BigDecimal getAmountTo() {
        return to.getAmount();
    }

    public void setAmountTo(BigDecimal newAmount) {
        setAmount(true, newAmount);
    }

    // sum
    @NotNull
    public BigDecimal getSum() {
        // Never returns null: the stored Decimal is passed through DecimalUtils.guardNulls before
        // conversion.
        return DecimalUtils.guardNulls(sum).toBigDecimal();
    }

    // Returns true only when the sum actually changed. For example, with a sum of 10, setSum(10)
    // returns false and fires no updating()/update(). A null sum is rejected only when both part
    // types of the transaction type are store income.
    public boolean setSum(BigDecimal newSum) {
        Decimal newMoneySum = Decimal.valueOf(newSum);
        if (!Objects.equals(sum, newMoneySum)) {
            if (newSum == null && type.getFromPartType().isStoreIncome() && type.getToPartType().isStoreIncome()) {
                throw Exceptions.illegalArgument("Sum must be specified for transaction of type: %s", type);
            }
            updating();
            sum = newMoneySum;
            update();
            return true;
        }
        return false;
    }

    @NotNull
    public BigDecimal getSumNds() {
        // Also guarded, so the nullable sumNds field reaches callers as a non-null value.
        return DecimalUtils.guardNulls(sumNds);
    }

    public void setSumNds(@Nullable BigDecimal sumNds) {
        this.sumNds = sumNds;
    }

    // comment

    @Nullable
    public String getComment() {
        return comment;
    }

    // Public form of the comment setter: it adds the update events around the shared trimming
    // logic.
    public void setComment(@Nullable String comment) {
        updating();
        setCommentInternal(comment);
        update();
    }

    // HibernateUtil.trimComment prepares the text before it is stored in the 2000-character
    // column.
    private void setCommentInternal(@Nullable String comment) {
        this.comment = HibernateUtil.trimComment(comment);
    }

    @Nullable
    public Date getDateSecondary() {
        // Prefers the stored secondary date and returns it through DateUtils.copyDate. Otherwise
        // it copies the creation date. It returns null only when both are missing.
        return dateSecondary == null
                ? (createdInfo == null ? null : DateUtils.copyDateNotNull(createdInfo.getDate()))
                : DateUtils.copyDate(dateSecondary);
    }

    public void setDateSecondary(@Nullable Date dateSecondary) {
        updating();
        this.dateSecondary = DateUtils.copyDate(dateSecondary);
        update();
    }

    // Runs before every save, merge, mergeSaveOrUpdate and update. The date must first pass the
    // entity manager's period check. Then each part is rounded according to its part type.
    // Finally, a missing department is derived from the stores.
    protected void onBeforeSave() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.assertDateInPeriod(getDate());
        onBeforeSavePart(type.getFromPartType(), from);
        onBeforeSavePart(type.getToPartType(), to);
        // An explicitly set department is kept; only a null one is derived.
        if (department == null) {
            department = calcDepartmentByStores();
        }
    }

    @Nullable
    public DepartmentEntity calcDepartmentByStores() {
        DepartmentEntity fromDepartment = getDepartmentForAccount(getAccountFrom());
        DepartmentEntity toDepartment = getDepartmentForAccount(getAccountTo());
        if (fromDepartment == null && toDepartment == null)
            return department;

        // Если цех указан только в одном из счетов или в обоих один и тот же цех - берём его
        if (fromDepartment == null || toDepartment == null || fromDepartment.equals(toDepartment)) {
            return CollectionsUtil.firstNotNull(fromDepartment, toDepartment);
        }

        // Цеха в обоих счетах указаны, но не сходятся
        return null;
    }

    @Nullable
    private static DepartmentEntity getDepartmentForAccount(Account account) {
        // Treats isStore() as meaning the account is a Store, and casts it to read the store's
        // department.
        return account.isStore() ? ((Store) account).getDepartment() : null;
    }


    // Calls the pre-save hook before the base save, so rounding and the department are in place
    // when the row is written.
    @Override
    public void save() {
        onBeforeSave();
        super.save();
    }

    @Override
    public void mergeSaveOrUpdate() {
        onBeforeSave();
        super.mergeSaveOrUpdate();
    }

    @Override
    public void merge() {
        onBeforeSave();
        super.merge();
    }

    // Any setter that calls update() on a transaction outside the entity-manager session gets
    // neither the pre-save hook nor the base update.
    @Override
    public void update() {
        // Обновляем только проводки, которые есть в сессии
        if (RestoServiceLocator.get(EntityManager.class).contains(this)) {
            onBeforeSave();
            super.update();
        }
    }

    @Override
    public void delete() {
        // Вне сессии склада удаление открывает её само (forcedDelete), внутри открытой идёт напрямую
        if (RestoServiceLocator.get(StoreSessionAccessor.class).isOpened()) {
            super.delete();
        } else {
            forcedDelete();
        }
    }

    // Wraps the base deletion in beginUpdate/endUpdate of the store session. close() sits in
    // finally, so the session is closed even when deletion throws, in which case endUpdate is
    // skipped.
    @Override
    protected void forcedDelete() {
        try {
            RestoServiceLocator.get(StoreSessionAccessor.class).beginUpdate();
            super.forcedDelete();
            RestoServiceLocator.get(StoreSessionAccessor.class).endUpdate();
        } finally {
            RestoServiceLocator.get(StoreSessionAccessor.class).close();
        }
    }

    // Same store-session bracketing as forcedDelete, around the base forced merge.
    @Override
    protected void forcedMerge() {
        try {
            RestoServiceLocator.get(StoreSessionAccessor.class).beginUpdate();
            super.forcedMerge();
            RestoServiceLocator.get(StoreSessionAccessor.class).endUpdate();
        } finally {
            RestoServiceLocator.get(StoreSessionAccessor.class).close();
        }
    }

    // Applies only to store accounts with a product, a part type that is not store income and a
    // transaction held in the session. For example, an amount of 1.0000000005 becomes 1.000000001
    // (HALF_UP at 9 digits).
    private void onBeforeSavePart(AccountingTransactionPartType partType, AccountingTransactionPart part) {
        // Для нерасходных... складских частей с товаром у проводки из сессии округляем количество до 9 знаков после запятой
        if (part.getAccount().isStore() && part.getProduct() != null && !partType.isStoreIncome()
                && RestoServiceLocator.get(EntityManager.class).contains(this)) {
            part.setAmount(part.getAmount()
                    .setScale(9, RoundingMode.HALF_UP));
        }
    }

    // Problems are collected in info rather than thrown, and both sides are always checked.
    @Override
    public void validate(@NotNull ValidationInfo info) {
        validatePart(type.getFromPartType(), from, "from", info);
        validatePart(type.getToPartType(), to, "to", info);
    }

    // Three rules apply. An ACCOUNT part must use a plain account. A store-transaction part must
    // use a store. A COUNTERAGENT part must use a plain account and name a counteragent. Each
    // broken rule adds its own error.
    private void validatePart(AccountingTransactionPartType partType, AccountingTransactionAnalytics part,
                              String partName, ValidationInfo info) {
        if (partType == AccountingTransactionPartType.ACCOUNT && part.getAccount().isStore()) {
            info.error(getTransactionInfo() + ": account " + partName + " must be plain account, not store");
        }
        if (partType.isStoreTransaction() && !part.getAccount().isStore()) {
            info.error(getTransactionInfo() + ": account " + partName + " must be store");
        }
        if (partType == AccountingTransactionPartType.COUNTERAGENT) {
            if (part.getAccount().isStore()) {
                info.error(getTransactionInfo() + ": account " + partName + " must be plain account, not store");
            }
            if (part.getCounteragent() == null) {
                info.error(getTransactionInfo() + ": you must specify counterAgent " + partName);
            }
        }
    }

    // Error prefix of the form "(SimpleClassName) TYPENAME", using the runtime subclass name.
    private String getTransactionInfo() {
        return '(' + this.getClass().getSimpleName() + ") " + type.name();
    }

    @Nullable
    public String getNum() {
        return num;
    }

    public void setNum(@Nullable String num) {
        this.num = num;
    }

    public String getSumString() {
        return sum.toString();
    }

    // documentId

    @Nullable
    public Guid getDocumentId() {
        return documentId;
    }

    public void setDocumentId(@Nullable Guid documentId) {
        updating();
        this.documentId = documentId;
        update();
    }

    // A plain transaction's cause is its document, so this returns documentId.
    @Nullable
    public Guid getCauseEntityId() {
        return documentId;
    }

    // Links the transaction to a document and one of its items without firing update events.
    protected <T extends resto.db.Entity & DocumentItem>
    void fillDocumentAndItemInfo(@NotNull AbstractDocument<T> doc, @NotNull T item) {
        fillDocumentAndItemInfoInternal(doc.getId(), doc.getDocumentNumber(), doc.getConception(), item.getId());
    }

    // Document-level link: the item id is set to null.
    public void fillDocumentInfo(@NotNull AbstractDocument<?> doc) {
        fillDocumentAndItemInfoInternal(doc.getId(), doc.getDocumentNumber(), doc.getConception(), null);
    }

    // documentItemId

    @Nullable
    public Guid getDocumentItemId() {
        return documentItemId;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    public void setSessionId(@Nullable Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    @Nullable
    public Conception getConception() {
        return conception;
    }

    @Override
    public void setConception(@Nullable Conception conception) {
        updating();
        this.conception = conception;
        update();
    }

    // Union of the explicit department and the departments of store accounts on both sides; the
    // set removes duplicates. Example: department A, to store in A and from store in B gives {A,
    // B}.
    @NotNull
    @Override
    public Set<DepartmentEntity> getDepartments() {
        Set<DepartmentEntity> result = Sets.newHashSet();
        // Если цех задан явно, то используем его
        DepartmentEntity dep = getDepartment();
        if (dep != null) {
            result.add(dep);
        }
        // Если цех задан у складов частей проводки, то используем их
        addDepartmentFromAccTxPart(result, getToPart());
        addDepartmentFromAccTxPart(result, getFromPart());
        return result;
    }

    // Skips a null part or account; for a Store it adds the store's department exactly as
    // returned, so a store without a department adds null.
    private static void addDepartmentFromAccTxPart(@NotNull Collection<DepartmentEntity> departments, @Nullable AccountingTransactionPart part) {
        if (part == null)
            return;
        Account account = part.getAccount();
        if (account == null)
            return;
        if (account instanceof Store) {
            DepartmentEntity dep = ((Store) account).getDepartment();
            departments.add(dep);
        }
    }

    // null means no restriction on departments.
    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        // Ограничения по цехам нет
        return null;
    }

    /**
     * Сменить знак суммы на противоположный.
     */
    public void negate() {
        updating();
        sum = DecimalUtils.nullSafeNegate(sum);
        from.setAmount(DecimalUtils.nullSafeNegate(from.getAmount()));
        to.setAmount(DecimalUtils.nullSafeNegate(to.getAmount()));
        update();
    }

    //cashflow
    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        updating();
        this.cashFlowCategory = cashFlowCategory;
        update();
    }

    //cashOrder
    @Nullable
    public String getCashOrderNumber() {
        return cashOrderNumber;
    }

    public void setCashOrderNumber(@Nullable String cashOrderNumber) {
        this.cashOrderNumber = cashOrderNumber;
    }

    // Checks the incoming cash-order type first, then the outgoing one, and returns null when
    // neither matches. The document gets the transaction date and departments, and the stored cash
    // order number only when one is set.
    @Nullable
    public StubDocument createCashOrderDocument() {
        StubDocument cashOrder = null;
        if (IncomingCashOrder.NUMBERS_LOADER.isCorrespondingTransactionType(getType())) {
            cashOrder = new IncomingCashOrder();
        } else if (OutgoingCashOrder.NUMBERS_LOADER.isCorrespondingTransactionType(getType())) {
            cashOrder = new OutgoingCashOrder();
        }
        if (cashOrder != null) {
            cashOrder.setDateIncoming(getDate());
            cashOrder.setDepartments(getDepartments());
            if (getCashOrderNumber() != null) {
                cashOrder.setDocumentNumber(getCashOrderNumber());
            }
        }

        return cashOrder;
    }

    // Adds the comment only when it contains text, so blank comments don't clutter the output.
    @Override
    protected String toStringOverride() {
        String s = String.format("%s %s %s->%s sum:%s documentId:%s", super.toStringOverride(), type, from, to, sum, documentId);
        if (StringUtils.hasText(comment)) {
            s += ", comment: " + comment;
        }
        return s;
    }

    /**
     * Описание левой и правой частей проводки
     */
    public static final class Part {
        @NotNull
        private final IndexedProperty<Account> account;
        @NotNull
        private final Property<User> counteragent;
        @NotNull
        private final Property<Product> product;
        @NotNull
        private final ComparableProperty<Decimal> amount;
        @NotNull
        private final FunctionProperty<Integer> amountSign;

        /**
         * Keyed by lower-case names so that getProperty can look names up without regard to case.
         */
        private final Map<String, Property<?>> propertyMap;

        /**
         * No suffix, so the counteragent and product paths are simply prefix plus the field name.
         */
        public Part(String prefix) {
            this(prefix, "");
        }

        /**
         * The suffix is added only to the counteragent and product paths; the account and amount
         * paths use the bare prefix.
         */
        public Part(@NotNull String prefix, @NotNull String agentAndProductSuffix) {
            propertyMap = new HashMap<>();
            account = new IndexedProperty<>(prefix + "account");
            counteragent = new Property<>(prefix + "counteragent" + agentAndProductSuffix);
            product = new Property<>(prefix + "product" + agentAndProductSuffix);
            amount = new ComparableProperty<>(prefix + "amount");
            // sign(?) over this side's amount, the per-part counterpart of SUM_SIGN.
            amountSign = new FunctionProperty<>("sign(?)",
                    Collections.singletonList(amount),
                    new IntegerType());
            initPropertyMap();
        }

        private void initPropertyMap() {
            propertyMap.put("account", account);
            propertyMap.put("counteragent", counteragent);
            propertyMap.put("product", product);
            propertyMap.put("amount", amount);
            propertyMap.put("amountsign", amountSign);
        }

        @NotNull
        public IndexedProperty<Account> getAccount() {
            return account;
        }

        @NotNull
        public Property<User> getCounteragent() {
            return counteragent;
        }

        @NotNull
        public Property<Product> getProduct() {
            return product;
        }

        @NotNull
        public ComparableProperty<Decimal> getAmount() {
            return amount;
        }

        @NotNull
        public FunctionProperty<Integer> getAmountSign() {
            return amountSign;
        }

        /**
         * Lower-cases the name with Locale.ROOT before the lookup, so "AmountSign" finds
         * amountSign. An unknown name throws NullPointerException with the message below. The cast
         * is unchecked: the caller picks T.
         */
        @NotNull
        public <T> Property<T> getProperty(@NotNull String propertyName) {
            //noinspection unchecked
            return (Property) Objects.requireNonNull(propertyMap.get(propertyName.toLowerCase(Locale.ROOT)),
                    "AccountingTransaction.Part property not found: " + propertyName);
        }
    }

    // Ties each side to its own descriptor, the opposite side's descriptor and its part, and gives
    // each side a sign convention for sums.
    public enum PartType {
        FROM {
            @NotNull
            @Override
            public Part getPartProperty() {
                return AccountingTransaction.FROM;
            }

            @NotNull
            @Override
            public Part getSecondaryPartProperty() {
                return AccountingTransaction.TO;
            }

            @NotNull
            @Override
            public AccountingTransactionPart getPartOf(@NotNull AccountingTransaction at) {
                return at.getFromPart();
            }

            // FROM keeps the sign: a sum of 100 gives a credit of 100.
            @NotNull
            @Override
            public BigDecimal getCreditSum(@NotNull BigDecimal sum) {
                return sum;
            }
        },
        TO {
            @NotNull
            @Override
            public Part getPartProperty() {
                return AccountingTransaction.TO;
            }

            @NotNull
            @Override
            public Part getSecondaryPartProperty() {
                return AccountingTransaction.FROM;
            }

            @NotNull
            @Override
            public AccountingTransactionPart getPartOf(@NotNull AccountingTransaction at) {
                return at.getToPart();
            }

            // TO reverses the sign: a sum of 100 gives a credit of -100.
            @NotNull
            @Override
            public BigDecimal getCreditSum(@NotNull BigDecimal sum) {
                return sum.negate();
            }
        };

        @NotNull
        public abstract Part getPartProperty();

        @NotNull
        public abstract Part getSecondaryPartProperty();

        @NotNull
        public abstract AccountingTransactionPart getPartOf(@NotNull AccountingTransaction at);

        @NotNull
        public abstract BigDecimal getCreditSum(@NotNull BigDecimal sum);

        /**
         * Always the negated credit: for a sum of 100, FROM gives -100 and TO gives 100.
         */
        @NotNull
        public BigDecimal getDebetSum(@NotNull BigDecimal sum) {
            return getCreditSum(sum).negate();
        }

    }

}
