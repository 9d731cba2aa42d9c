/*
 * Holds one checked transaction of an accepted session: the id of the transaction it refers to,
 * the real amount counted, and optional overrides for account, counteragent, conception and
 * cash-flow category. When the owning document processes it, process compares the item with the
 * matching transaction info and posts up to two accounting transactions. One moves the real amount
 * to the overridden account or counteragent; the other books the gap between the real and recorded
 * sums as a surplus or shortage. Both take their conception and category from the overrides,
 * falling back to the document and the transaction, and carry a comment merged from the
 * transaction's and the item's.
 */
package resto.back.sales;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.CachedSwitchable;
import resto.back.documents.DocumentItem;
import resto.config.Conception;
import resto.db.ConverterGenerics;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.front.CafeSetup;
import resto.front.User;
import resto.validate.SimpleValidationInfo;

/**
 * The index on document_id serves loading a document's items through its mapped collection.
 */
@Entity
@AccessType("field")
@TableIndexes(
        @TableIndex(columnNames = "document_id")
)
@ConverterGenerics
public class ClosedSessionDocumentItem extends resto.db.Entity implements DocumentItem {

    @Deprecated
    @ManyToOne
    @NotNull
    private ClosedSessionDocument document;

    /**
     * Id of the transaction info this item checks; the document looks it up among the session's
     * current-period transactions, and findItemByIdOrNull expects at most one item per id.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid transactionId;

    /**
     * Real amount entered at acceptance. It is compared with the transaction's sum to decide on a
     * surplus or shortage posting, and it is the amount moved when the account or counteragent is
     * overridden.
     */
    private BigDecimal sumReal;

    /**
     * Счет транзакции.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountOverride;

    /**
     * Контрагент транзакции.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User counteragentOverride;

    /**
     * Направление
     */
    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CachedSwitchable<Conception> conceptionOverride;

    /**
     * Статья транзакции.
     */
    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CachedSwitchable<CashFlowCategory> cashFlowCategoryOverride;

    /**
     * May be null on stored rows; getStatus reads null as UNACCEPTED.
     */
    private ClosedSessionStatus status;

    /**
     * Acceptance comment of up to 2000 characters, appended after the transaction's own comment on
     * every posted transaction.
     */
    @Column(length = 2000)
    private String comment = "";

    /**
     * Leaves both overrides null for Hibernate to fill; until then their getters throw
     * IllegalStateException.
     */
    protected ClosedSessionDocumentItem() {
        // Для Hibernate.
        this.conceptionOverride = null;
        this.cashFlowCategoryOverride = null;
    }

    public ClosedSessionDocumentItem(
            final Guid id,
            final ClosedSessionDocument document,
            final Guid transactionId,
            final BigDecimal sumReal,
            final Account accountOverride,
            final @Nullable User counteragentOverride,
            @org.jetbrains.annotations.NotNull CachedSwitchable<Conception> conceptionOverride,
            @org.jetbrains.annotations.NotNull CachedSwitchable<CashFlowCategory> cashFlowCategoryOverride
    ) {
        super(id);

        if (conceptionOverride == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "conceptionOverride", "resto/back/sales/ClosedSessionDocumentItem", "<init>"));
        }
        if (cashFlowCategoryOverride == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "cashFlowCategoryOverride", "resto/back/sales/ClosedSessionDocumentItem", "<init>"));
        }
        this.document = document;
        this.transactionId = transactionId;
        this.sumReal = sumReal;
        this.accountOverride = accountOverride;
        this.counteragentOverride = counteragentOverride;
        // New items start UNACCEPTED; process does not change the status, so only setStatus moves
        // it.
        this.status = ClosedSessionStatus.UNACCEPTED;
        this.conceptionOverride = conceptionOverride;
        this.cashFlowCategoryOverride = cashFlowCategoryOverride;
    }

    public ClosedSessionDocument getDocument() {
        return document;
    }

    public Guid getTransactionId() {
        return transactionId;
    }

    public BigDecimal getSumReal() {
        return sumReal;
    }

    public Account getAccountOverride() {
        return accountOverride;
    }

    @Nullable
    public User getCounteragentOverride() {
        return counteragentOverride;
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<Conception> getConceptionOverride() {
        CachedSwitchable conceptionOverride = this.conceptionOverride;
        if (conceptionOverride == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/sales/ClosedSessionDocumentItem", "getConceptionOverride"));
        }
        return conceptionOverride;
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<CashFlowCategory> getCashFlowCategoryOverride() {
        CachedSwitchable cashFlowCategoryOverride = this.cashFlowCategoryOverride;
        if (cashFlowCategoryOverride == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/sales/ClosedSessionDocumentItem", "getCashFlowCategoryOverride"));
        }
        return cashFlowCategoryOverride;
    }

    public ClosedSessionStatus getStatus() {
        return status != null ? status : ClosedSessionStatus.UNACCEPTED;
    }

    public String getComment() {
        return comment;
    }


    public void process(@org.jetbrains.annotations.NotNull ClosedSessionTransactionInfo transaction,
                        @org.jetbrains.annotations.NotNull ClosedSessionDocument document) {
        if (transaction == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "transaction", "resto/back/sales/ClosedSessionDocumentItem", "process"));
        }
        if (document == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "document", "resto/back/sales/ClosedSessionDocumentItem", "process"));
        }
        // The session id comes from the item's own document reference, not from the document
        // argument, and is null when that document has no session.
        final Guid sessionId = this.getDocument().getSession() != null ?
                this.getDocument().getSessionId() : null;

        final String correctComment = constructComment(transaction.getComment(), this.comment);

        // если счет или контрагент документа отличаются от транзакции,
        // переносим фактическую сумму на них
        if (!Objects.equal(accountOverride, transaction.getAccount()) ||
                !Objects.equal(counteragentOverride, transaction.getCounteragent())) {

            // Moves the whole real amount, not the recorded sum, from the transaction's account
            // and counteragent to the overrides, dated like the original transaction; the item's
            // cash-flow category wins when set, otherwise the transaction's is used.
            final TransactionSettings acceptTransactionSettings = new TransactionSettings(
                    transaction.getDate(),
                    TransactionType.SESSION_ACCEPTANCE,
                    new AccountingTransactionPart(
                            transaction.getAccount(),
                            transaction.getCounteragent()),
                    new AccountingTransactionPart(
                            this.accountOverride,
                            this.counteragentOverride),
                    sumReal
            )
                    .comment(correctComment)
                    .sessionId(sessionId)
                    .department(transaction.getDepartment())
                    .cashFlowCategory(this.cashFlowCategoryOverride.getOrElse(transaction.getCashFlowCategory()));
            final AccountingTransaction newTransaction = new AccountingTransaction(acceptTransactionSettings, document, this);
            // The conception falls back to the document's when the item has none.
            newTransaction.setConception(this.conceptionOverride.getOrElse(document.getConception()));
            newTransaction.save();
        }

        // если фактическая сумма отличается от суммы транзакции,
        // создаем транзакцию на разницу сумм
        if (transaction.getSum().compareTo(sumReal) != 0) {

            // The difference is real minus recorded: recorded 100 and real 120 give 20, a surplus;
            // real 90 gives -10, a shortage.
            BigDecimal diff = sumReal.subtract(transaction.getSum());

            boolean surplus = diff.signum() > 0;

            final TransactionType type = surplus ?
                    TransactionType.CASH_SURPLUS :
                    TransactionType.CASH_SHORTAGE;

            // Счет из документа, иначе -- из счетов настроек заведения
            final Account accountSurplus = document.getAccountSurplus() != null
                    ? document.getAccountSurplus()
                    : CafeSetup.getCafe().getAccounts().getOtherIncome();
            final Account accountShortage = document.getAccountShortage() != null
                    ? document.getAccountShortage()
                    : CafeSetup.getCafe().getAccounts().getOtherExpense();

            // The difference is booked from the transaction's own account and counteragent, not
            // from the overrides.
            final Account accountFrom = transaction.getAccount();
            final Account accountTo = surplus ? accountSurplus : accountShortage;

            final User counteragentFrom = transaction.getCounteragent();
            // The receiving counteragent comes from the document and may be null.
            final User counteragentTo = surplus
                    ? document.getCounteragentSurplus()
                    : document.getCounteragentShortage();

            // The posted amount is the negated difference: recorded 100 and real 120 post -20 as
            // CASH_SURPLUS to the surplus account; real 90 posts 10 as CASH_SHORTAGE to the
            // shortage account.
            final TransactionSettings acceptTransactionSettings = new TransactionSettings(
                    transaction.getDate(),
                    type,
                    new AccountingTransactionPart(
                            accountFrom,
                            counteragentFrom
                    ),
                    new AccountingTransactionPart(
                            accountTo,
                            counteragentTo
                    ),
                    diff.negate()
            )
                    .comment(correctComment)
                    .sessionId(sessionId)
                    .department(transaction.getDepartment())
                    .cashFlowCategory(this.cashFlowCategoryOverride.getOrElse(transaction.getCashFlowCategory()));
            final AccountingTransaction newTransaction = new AccountingTransaction(
                    acceptTransactionSettings,
                    document,
                    this);
            newTransaction.setConception(this.conceptionOverride.getOrElse(document.getConception()));
            newTransaction.save();
        }
    }

    /**
     * Joins both comments with a newline when both are non-empty, so "cash" and "recount" give
     * "cash\nrecount". Otherwise it returns whichever one is non-empty; when the transaction
     * comment is null or empty, the acceptance comment is returned as it is, even if null.
     */
    private String constructComment(String transactionComment, String acceptComment) {
        if (transactionComment == null || transactionComment.isEmpty()) {
            return acceptComment;
        }
        if (acceptComment == null || acceptComment.isEmpty()) {
            return transactionComment;
        }
        return transactionComment + "\n" + acceptComment;
    }

    //Реализация DocumentItem
    @Override
    public int getNum() {
        // Items carry no position number, so this returns 0 and setNum ignores its argument.
        return 0;
    }

    @Override
    public void setNum(int num) {
        // Document item num is meaningless.
    }

    public void setSumReal(BigDecimal sumReal) {
        this.sumReal = sumReal;
    }

    public void setAccountOverride(Account accountOverride) {
        this.accountOverride = accountOverride;
    }

    public void setCounteragentOverride(@Nullable User counteragentOverride) {
        this.counteragentOverride = counteragentOverride;
    }

    public void setConceptionOverride(@org.jetbrains.annotations.NotNull CachedSwitchable<Conception> conceptionOverride) {
        if (conceptionOverride == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "conceptionOverride", "resto/back/sales/ClosedSessionDocumentItem", "setConceptionOverride"));
        }
        this.conceptionOverride = conceptionOverride;
    }

    public void setCashFlowCategoryOverride(@org.jetbrains.annotations.NotNull CachedSwitchable<CashFlowCategory> cashFlowCategoryOverride) {
        if (cashFlowCategoryOverride == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "cashFlowCategoryOverride", "resto/back/sales/ClosedSessionDocumentItem", "setCashFlowCategoryOverride"));
        }
        this.cashFlowCategoryOverride = cashFlowCategoryOverride;
    }

    public void setStatus(ClosedSessionStatus status) {
        this.status = status;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Adds nothing to the validation info beyond requiring it, so no item blocks processing here.
     */
    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
        if (validationInfo == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "validationInfo", "resto/back/sales/ClosedSessionDocumentItem", "validateBeforeProcessing"));
        }
    }
}
