/*
 * A register row that carries one accounting transaction's data, plus a running balance and
 * editing flags, and writes that data into an accounting transaction. createTransaction builds a
 * new custom or penalty/bonus transaction from the record. updateTransaction writes the record's
 * values onto an existing transaction. Both finish in setupAdditionalFields, which stamps the
 * modification info, number, department and conception, and may attach a payroll document id. The
 * toFlag field decides which side the record's own account takes and whether the sum is used as
 * given or negated.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import lombok.val;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.payroll.Payroll;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.index.IntervalCriteria;

import static com.google.common.base.Predicates.compose;
import static com.google.common.base.Predicates.equalTo;
import static java.util.Collections.singleton;
import static resto.back.documents.DocumentStatus.NEW;
import static resto.back.documents.DocumentStatus.PROCESSED;
import static resto.utils.reflect.ReflectionUtil.byValueEqual;
import static resto.utils.reflect.ReflectionUtil.byValueHashCode;

@DataClass
public class AccountRegisterRecord extends TransactionInfo {

    /**
     * Extracts the record's account, for use with Guava transforms and filters over record
     * collections.
     */
    public static final Function<AccountRegisterRecord, Account> TRANSACTION_ACCOUNT = AccountRegisterRecord::getAccount;
    /**
     * Running balance for the register row; it starts at zero and is not set by either
     * constructor, so it changes only through setBalance.
     */
    @NotNull
    @DefaultNumber(0)
    private BigDecimal balance = BigDecimal.ZERO;
    /**
     * Full-edit flag; while it is true, isPartiallyEditable returns false whatever editableFields
     * holds.
     */
    @DefaultBool(false)
    private boolean editable;
    /**
     * Direction switch shared by createTransaction and updateTransaction: true keeps the sum
     * positive, false negates it (100 becomes -100) and swaps the account and counteragent sides.
     */
    @DefaultBool(false)
    private boolean toFlag;
    @Nullable
    @DefaultNull
    private Boolean cashOrderDirection;
    @Nullable
    @DefaultNull
    private Set<DepartmentEntity> allowedDepartments;
    /**
     * Names of the fields that may be set on a partially editable record; null (the default) or
     * empty means no partial editing.
     */
    @Nullable
    @DefaultNull
    private Set<String> editableFields;

    /**
     * Argument-free constructor for the data layer; every field keeps its declared default, so
     * balance is zero and the flags are false.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountRegisterRecord() {
    }

    public AccountRegisterRecord(@NotNull Guid id, @NotNull Date date, @Nullable String number,
                                 @NotNull TransactionType type, @Nullable PenaltyOrBonusType penaltyOrBonusType,
                                 Account account,
                                 @Nullable User counterAgent, @Nullable User secondCounterAgent,
                                 @NotNull BigDecimal sum, @Nullable String comment, @Nullable DepartmentEntity department,
                                 @Nullable CashFlowCategory cashFlowCategory, @Nullable String cashOrderNumber,
                                 @Nullable Boolean cashOrderDirection,
                                 boolean editable, boolean toFlag) {

        // The shared transaction data goes to TransactionInfo; only the two flags and
        // cashOrderDirection are kept here.
        super(id, date, number, type, penaltyOrBonusType, account, counterAgent, secondCounterAgent, sum, comment, department, cashFlowCategory, cashOrderNumber);

        this.editable = editable;
        this.toFlag = toFlag;
        this.cashOrderDirection = cashOrderDirection;
    }

    @NotNull
    public BigDecimal getBalance() {
        // Copies the field into a local so that the assertion and the return see the same value.
        val balance = this.balance;
        assert balance != null;
        return balance;
    }

    public void setBalance(@NotNull BigDecimal balance) {
        assert balance != null;
        this.balance = balance;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Характеризует записи, которые можно редактировать частично, т.е. устанавливать только отмеченные поля.
     */
    public boolean isPartiallyEditable() {
        // For example, editable=false with editableFields={"comment"} gives true, while
        // editable=true gives false for any field set.
        return !editable && null != editableFields && !editableFields.isEmpty();
    }

    public boolean isToFlag() {
        return toFlag;
    }

    @Nullable
    public Boolean getCashOrderDirection() {
        return cashOrderDirection;
    }

    public void setCashOrderDirection(@Nullable Boolean cashOrderDirection) {
        this.cashOrderDirection = cashOrderDirection;
    }

    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        return allowedDepartments;
    }

    public void setAllowedDepartments(@Nullable Set<DepartmentEntity> allowedDepartments) {
        this.allowedDepartments = allowedDepartments;
    }

    @Nullable
    public Set<String> getEditableFields() {
        return editableFields;
    }

    /**
     * Requires a non-null set, so null comes only from the default; passing an empty set still
     * leaves isPartiallyEditable false.
     */
    public void setEditableFields(@NotNull Set<String> editableFields) {
        assert null != editableFields;
        this.editableFields = editableFields;
    }

    public AccountingTransaction createTransaction(Account accountMain) {
        // Не можем создавать или изменять на таком счете транзакции
        if (!getAccount().isCustomTransactionsAllowed()) {
            throw RestoException.format("Cannot insert transactions to account %s", getAccount());
        }

        // Both the record's account and the counterpart account must allow custom transactions;
        // otherwise the exception names the account that does not.
        if (!accountMain.isCustomTransactionsAllowed()) {
            throw RestoException.format("Cannot insert transactions to account %s", accountMain);
        }

        switch (getType()) {

            case CUSTOM: {
                // The counter agent always pairs with accountMain and the second counter agent
                // with the record's account. With toFlag true the record's account is the source
                // and the sum stays positive; with toFlag false it is the destination and the sum
                // is negated.
                Account accountTo = toFlag ? accountMain : getAccount();
                Account accountFrom = toFlag ? getAccount() : accountMain;
                User userTo = toFlag ? getCounterAgent() : getSecondCounterAgent();
                User userFrom = toFlag ? getSecondCounterAgent() : getCounterAgent();
                CustomAccountingTransaction transaction = new CustomAccountingTransaction(getNumber(), getDate(), accountFrom, accountTo, userFrom, userTo, toFlag ? getSum() : getSum().negate(), getComment());
                transaction.setDateSecondary(getDateSecondary());
                transaction.setCashFlowCategory(getCashFlowCategory());
                setupAdditionalFields(transaction);
                return transaction;
            }
            // Penalties and bonuses share one path: the counter agent is the employee, the sum is
            // passed unsigned and toFlag is ignored, and the current terminal user is recorded on
            // the transaction.
            case BONUS:
            case PENALTY: {
                if (getCounterAgent() == null) {
                    throw RestoException.format("Employee not specified for penalty or bonus transaction");
                }
                if (getPenaltyOrBonusType() == null) {
                    throw RestoException.format("Penalty or bonus type not specified for penalty or bonus transaction");
                }
                PenaltyOrBonusTransaction penaltyOrBonusTransaction = new PenaltyOrBonusTransaction(getDate(), getCounterAgent(), getSum(), getPenaltyOrBonusType(), TerminalSessionImpl.getUserSafe(), null, null);
                penaltyOrBonusTransaction.setDateSecondary(getDateSecondary());
                penaltyOrBonusTransaction.setCashFlowCategory(getCashFlowCategory());
                setupAdditionalFields(penaltyOrBonusTransaction);
                return penaltyOrBonusTransaction;
            }
            // Any other transaction type cannot be built from a record.
            default:
                throw RestoException.format("Cannot create transaction of type: %s", getType());
        }
    }

    /**
     * Обновить данными хранящимися в record транзакцию transaction
     *
     * @param transaction транзакция
     */
    public void updateTransaction(AccountingTransaction transaction) {
        // Не можем создавать или изменять на таком счете транзакции
        if (!getAccount().isCustomTransactionsAllowed()) {
            // Only the record's own account is checked here; the transaction's other account is
            // not.
            throw RestoException.format("Cannot update transactions for account of type %s: %s", getAccount().getType(), getAccount());
        }

        //выставляем основные поля у транзакции
        transaction.setDate(getDate());
        transaction.setDateSecondary(getDateSecondary());
        transaction.setComment(getComment());

        // выставляем сумму
        transaction.setSum(toFlag ? getSum() : getSum().negate());

        //получаем основную часть транзакции и выставляем контрагента
        ModifiableAccountingTransactionPart mainPart = transaction.getPart(toFlag).getModifiable();
        // The part chosen by toFlag keeps its account and takes only the counter agent, matching
        // createTransaction, where the counter agent sits next to the main account.
        mainPart.setCounteragent(getCounterAgent());
        // The edited part is written back on the same side it was read from.
        transaction.setPart(toFlag, mainPart);

        //получаем вторую часть транзакции и выставляем счет и контрагента
        ModifiableAccountingTransactionPart secondPart = transaction.getPart(!toFlag).getModifiable();

        // The opposite part receives the record's account, so changing the record's account moves
        // that side of the transaction.
        secondPart.setAccount(getAccount());
        secondPart.setCounteragent(getSecondCounterAgent());
        transaction.setPart(!toFlag, secondPart);
        transaction.setCashFlowCategory(getCashFlowCategory());

        setupAdditionalFields(transaction);
    }

    private void setupAdditionalFields(AccountingTransaction transaction) {
        // Modification info from the current terminal operation is stamped on every call, even
        // when nothing else changes.
        transaction.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        // номер
        if (!Objects.equal(transaction.getNum(), getNumber())) {
            transaction.setNum(getNumber());
            Account employeeLiabilitiesAccount = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
            // A payroll link needs a non-null number and department, a transaction type listed for
            // payroll documents, and the employee current liabilities account on either side of
            // the transaction.
            if (getNumber() != null && getDepartment() != null
                    && DocumentType.PAYROLL.getTransactionTypes().contains(getType())
                    && (employeeLiabilitiesAccount.equals(transaction.getAccountFrom())
                    || employeeLiabilitiesAccount.equals(transaction.getAccountTo()))) {

                DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
                EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
                // Loads this department's payrolls in status NEW or PROCESSED, limited by the
                // entity manager's period start date.
                Collection<Payroll> payrolls = documentsDao.getDocumentsByDepartmentsAndStatus(
                        Payroll.class,
                        IntervalCriteria.greaterOrEqualsThan(entityManager.getPeriodStartDate()),
                        singleton(getDepartment()),
                        EnumSet.of(NEW, PROCESSED));

                // Takes the first payroll whose document number equals the record's number; if
                // none matches, the transaction's document id is left as it was.
                Payroll payroll = Iterables.find(payrolls,
                        compose(equalTo(getNumber()), AbstractDocument.FUNCTION_DOCUMENT_NUMBER), null);

                if (payroll != null) {
                    transaction.setDocumentId(payroll.getId());
                }
            }
        }
        // Department and conception are copied on every call, whether or not the number changed.
        transaction.setDepartment(getDepartment());
        transaction.setConception(getConception());
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares field values through the reflection helper, and hashCode uses the
        // matching value-based helper, so the two must change together.
        return byValueEqual(this, obj);
    }

    @Override
    public int hashCode() {
        return byValueHashCode(this);
    }
}
