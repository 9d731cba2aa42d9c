/*
 * Implements the "accounts" remote service. It manages the chart of accounts, including opening
 * balance transactions and a parent check that rejects cycles, and it reads and edits the
 * accounting register, imports bank statements, and creates pay-in and pay-out transactions. It
 * also computes balances and does create, update and delete work for pay-in/out, removal, payment
 * and order types. Register reads go through a DAO range query and then buildAccountRecordList,
 * which filters, merges and enriches the records and adds running balances from the start balance.
 * Write operations check permissions first, then change entities, then fire a BackEvents
 * notification. The class keeps no state of its own; it reads shared services through
 * RestoServiceLocator, CafeSetup and CafeState.
 */
package resto.back.accounting;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.documents.stub.StubDocument;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.payroll.Payroll;
import resto.back.employees.payroll.PayrollService;
import resto.back.sales.OrderType;
import resto.back.store.Store;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.PaymentTypeDiscountConstraint;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.devices.Terminal;
import resto.event.BackEvents;
import resto.event.UserActionEvent;
import resto.front.CafeSessionProperties;
import resto.front.CafeSetup;
import resto.front.CafeState;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.card_processing.iikonet.IikoNetSettings;
import resto.front.order.RemovalType;
import resto.front.payment.FiscalPaymentTypeCreationHandler;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

/** Сервис учёта. */
@RemoteService(name = "accounts")
public class AccountingService {

    // Управление account

    /** Создание счёта; если задан ненулевой openingBalance, создаётся транзакция стартового остатка.
     */
    @Op
    public static Account createAccount(@Arg("account") ByValue<Account> account, @Arg("deleted") boolean deleted, @Arg("openingDate") Date openingDate,
            @Arg("openingBalance") BigDecimal openingBalance) {
        // System accounts and accounts of a system type are refused before any permission check or
        // save, so these errors come before the permission error.
        if (account.value().isSystemAccount())
            throw RestoException.format("Cannot create system account:%s", account.value().getName());
        if (account.value().getType().isSystemType())
            throw RestoException.format("Cannot create account of type %s (type is system)", account.value().getType());

        // A child account must have the same type as its parent, compared by identity. Root
        // accounts (null parent) skip this check.
        if (account.value().getParent() != null){
            if (account.value().getType() != account.value().getParent().getType())
                throw RestoException.format("Account type does not match parent type:%s", account.value().getName());
        }
        // The permission check runs after the input checks and before anything is saved, so a
        // caller without rights still gets input errors first.
        checkAccountModificationPermission();
        // Every later step works on the saved entity returned here, not on the incoming value.
        Account createdAccount = EntityUtil.saveEntity(account);

        // The deleted flag is applied only after the save, so the account exists even when it is
        // created in the deleted state.
        if (deleted)
            createdAccount.markDeleted();

        // The parameter only decides whether a transaction is made.
        // createOpeningBalanceTransaction reads the sum and date from the saved account's start
        // balance fields, not from openingBalance or openingDate. A zero or null openingBalance
        // creates nothing.
        if (openingBalance != null && openingBalance.signum() != 0) {
            AccountingTransaction transaction = createOpeningBalanceTransaction(createdAccount);
            // The transaction is saved before its id is read, so the link stored on the account
            // points to a persisted row.
            transaction.save();
            // updateAccount uses this stored id to find the opening transaction again, and to
            // adjust or delete it.
            createdAccount.setStartBalanceTransactionId(transaction.getId());
        }
        // The event carries the incoming value object, not createdAccount.
        BackEvents.fireAccountCreated(account.value());
        return createdAccount;
    }

    /** Редактирование счёта и его стартового остатка. */
    @Op
    public static void updateAccount(@Arg("account") ByValue<Account> account,
                                     @Arg("startBalanceSum") BigDecimal startBalanceSum,
                                     @Arg("startBalanceDate") Date startBalanceDate,
                                     @Arg("startBalanceChanged") Boolean startBalanceChanged) {

        if (account.value().isSystemAccount())
            throw RestoException.format("Cannot update system account:%s", account.value().getName());

        if (account.value().getParent() != null){
            if (account.value().getType() != account.value().getParent().getType())
                throw RestoException.format("Account type does not match parent type:%s", account.value().getName());
        }
        if (account.value().getType().isSystemType())
            throw RestoException.format("Cannot update account of type %s (type is system)", account.value().getType());

        checkAccountModificationPermission();
        // The cycle check runs on the incoming value before updateEntity, so a parent chain that
        // loops back is never saved.
        checkCyclicReferences(account);
        Account updatedAccount = EntityUtil.updateEntity(account);
        // Start balance fields and the linked transaction are touched only when the client says
        // they changed. Otherwise only the account entity is updated.
        if (startBalanceChanged) {

            updatedAccount.setStartBalanceSum(startBalanceSum);
            updatedAccount.setStartBalanceDate(startBalanceDate);

            // This loads the opening transaction made earlier by createAccount or by this method,
            // if its id was stored.
            Guid startBalanceTransactionId = updatedAccount.getStartBalanceTransactionId();
            AccountingTransaction transaction = startBalanceTransactionId != null
                    ? RestoServiceLocator.get(EntityManager.class).get(AccountingTransaction.class, startBalanceTransactionId) : null;
            // For a nonzero sum the transaction is created if missing and then always gets the
            // current date and sign. Example: a start balance of 100 on a type whose
            // isDebitAccount is false gives a transaction sum of -100.
            if (updatedAccount.getStartBalanceSum() != null && updatedAccount.getStartBalanceSum().signum() != 0) {

                if (transaction == null) {
                    transaction = createOpeningBalanceTransaction(updatedAccount);
                    // It is saved before its id is stored on the account, the same order as in
                    // createAccount.
                    transaction.save();
                    updatedAccount.setStartBalanceTransactionId(transaction.getId());
                }
                transaction.setDate(updatedAccount.getStartBalanceDate());
                transaction.setSum(updatedAccount.getType().isDebitAccount()
                        ? updatedAccount.getStartBalanceSum() : updatedAccount.getStartBalanceSum().negate());
            } else {
                if (transaction != null)
                    transaction.delete();
                updatedAccount.setStartBalanceTransactionId(null);
            }
        }

        BackEvents.fireAccountUpdated(account.value());
    }

    /**
     * Shared by createAccount, updateAccount and setAccountDeleted. All three fail with the same
     * error when the session lacks CAN_EDIT_CHART_OF_ACCOUNTS.
     */
    private static void checkAccountModificationPermission() {
        if (!TerminalSessionImpl.checkPermission(Permission.CAN_EDIT_CHART_OF_ACCOUNTS))
            throw DisplayableException.error(RestoServerErrors.Account_cant_be_created);
    }

    /**
     * Walks up the parent chain from the incoming value. Each ancestor is added to an
     * insertion-ordered set that starts with the stored original (or the value itself when there
     * is none). The walk stops at a null parent, which add accepts once. Example: A with parent B
     * whose parent is A gives the set {A, B}, then adding A fails and the message reads "A->B".
     */
    private static void checkCyclicReferences(ByValue<Account> account){

        Set<Account> parents = new LinkedHashSet<Account>();
        Account originalEntity = EntityUtil.getOriginalEntity(account);
        parents.add(originalEntity != null ? originalEntity : account.value());
        Account parent = account.value();

        while (parent != null) {
            parent = parent.getParent();
            if (!parents.add(parent))
                throw RestoException.format("Cyclic reference: %s",
                                            Joiner.on("->").join(Iterables.transform(parents, Account.FUNCTION_NAME)));
        }
    }

    /**
    * Удаление/восстановление счёта вместе с его дочерними счетами.
    */
    @Op
    public static void setAccountDeleted(@Arg("account") Account account,
                                         @Arg("deleted") boolean deleted, @Arg("undoDelete") boolean undoDelete)
    {
        // The permission check comes first, so system accounts are reported only to users who may
        // edit the chart.
        checkAccountModificationPermission();
        if (account.isSystemAccount()) {
            throw RestoException.format("cannot change Deleted in SystemAccount, Account:%s Id:%s", account.getName(), account.getId());
        }

        // A delete, or an undo with undoDelete, cascades to every descendant. When both flags are
        // false only this account is restored and its children keep their current state.
        if (deleted || undoDelete) {
            // All accounts are loaded once into a set, so the recursion can find children without
            // querying per level.
            Set<Account> accountSet = new HashSet<Account>(RestoServiceLocator.get(EntityManager.class).getAll(Account.class));
            deleteAccount(account, accountSet, deleted);
        } else {
            account.setDeleted(false);
            BackEvents.fireAccountDeleted(account, false);
        }

    }

    // Ф-я рекурсивно помечает счет и все его ветки как удаленный или восстанавливает их.
    private static void deleteAccount(Account account, Set<Account> accounts, boolean delete) {
        // Each call marks one account, fires its event, then scans the whole set for direct
        // children. The work grows with the subtree size times the number of accounts.
        account.setDeleted(delete);
        BackEvents.fireAccountDeleted(account, delete);
        for (Account acc: accounts) {
            if (acc.getParent() != null && acc.getParent().equals(account)) {
                deleteAccount(acc, accounts, delete);
            }
        }
    }

    /** Возвращает дату последней проведенной транзакции (наиб. актуальной )
     */
    @Op
    @UsesDB
    public static Date getLastAccountUpdate(@Arg("account") Account account, @Arg("counteragent") final User counteragent){
        // First looks for the newest transaction inside the current period. The range is sorted
        // descending, so the first element holds the latest date.
        Date lastDate = RestoServiceLocator.get(RestoExecutor.class).execNow(()->{
            TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
            IntervalCriteria<Date> currentPeriod = RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true);
            Iterator<? extends TransactionWrapper> tr;
            if(counteragent == null) {
                tr = transactionsDao.selectRange(currentPeriod, account, TransactionsDao.SortOrder.DESCENDING);
            } else {
                tr = transactionsDao.selectRange(currentPeriod, account, counteragent, TransactionsDao.SortOrder.DESCENDING);
            }
            if(tr.hasNext())
                return tr.next().getDate();
            else
                return null;
        });
        // When the current period has none, this falls back to a maximum over all
        // AccountingTransaction rows with the account on either side. That fallback query does not
        // filter by counteragent.
        if(lastDate == null){
            Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class).add(
                    HibernateUtil.or(AccountingTransaction.FROM.getAccount().isEqualTo(account), AccountingTransaction.TO.getAccount().isEqualTo(account)))
                    .setProjection(AccountingTransaction.DATE.max());
            lastDate = (Date)criteria.uniqueResult();
        }
        return lastDate;
    }

    /**
     * Возвращает транзакции, затрагивающие указанный счет account и относящиеся к контрагенту counteragent.
     * Если counteragent равен null, возвращаются все транзакции по счету.
     *
     * @param account      счет, для которого фильтруются транзакции
     * @param counteragent контрагент транзакции
     */
    @Op
    @UsesDB
    public static AccountRecordList getRegisterRecordsByDepartments(@Arg("account") @NotNull Account account,
                                                                    @Arg("dateFrom") @NotNull Date dateFrom,
                                                                    @Arg("dateTo") @NotNull Date dateTo,
                                                                    @Arg("counteragent") User counteragent,
                                                                    @Arg("departments") @Nullable Set<DepartmentEntity> departments) {
        // Access is checked against the requested departments (which may be null) and this single
        // account before any data is read.
        PermissionHelper.checkResponsibilityAndPermissions(ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
                                                           departments, Collections.singleton(account));

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // The requested dates become a business-day interval, and the start balance is computed at
        // its lower bound.
        IntervalCriteria<Date> intervalCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        Iterator<? extends TransactionWrapper> transactions;
        if (counteragent == null) {
            transactions = transactionsDao.selectRange(intervalCriteria, account, TransactionsDao.SortOrder.ASCENDING);
        } else {
            transactions = transactionsDao.selectRange(intervalCriteria, account, counteragent, TransactionsDao.SortOrder.ASCENDING);
        }

        // No conception filter is applied, and the start balance is limited to the same
        // departments as the records.
        return buildAccountRecordList(account, counteragent, departments, null, transactions, intervalCriteria, false);
    }

    /**
     * Builds one record list per requested account, each with its own start balance and running
     * balance, in the order the set yields accounts.
     */
    @Op
    @UsesDB
    public static List<AccountRecordList> getRegisterRecordLists(@Arg("accounts") @NotNull Set<Account> accounts,
                                                                 @Arg("dateFrom") @NotNull Date dateFrom,
                                                                 @Arg("dateTo") @NotNull Date dateTo,
                                                                 @Arg("departments") @Nullable Set<DepartmentEntity> departments,
                                                                 @Arg("conceptions") @Nullable Set<Conception> conceptions)
    {
        PermissionHelper.checkResponsibilityAndPermissions(ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
            departments, accounts);

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        IntervalCriteria<Date> intervalCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        List<AccountRecordList> recordLists = new ArrayList<AccountRecordList>(accounts.size());
        for (Account account: accounts) {
            Iterator<? extends TransactionWrapper> transactions = transactionsDao.selectRange(intervalCriteria, account, TransactionsDao.SortOrder.ASCENDING);
            // The flag is true only when departments is null. Either way the start balance filter
            // ends up null when no departments were given, and equals the department set
            // otherwise.
            AccountRecordList recordList = buildAccountRecordList(account, null, departments, conceptions, transactions, intervalCriteria, departments == null);
            recordLists.add(recordList);
        }

        return recordLists;
    }

    /**
     * Возвращает записи для акта сверки по указанным подразделениям.
     *
     */
    @Op
    @UsesDB
    public static AccountRecordList getVerificationActRecordList(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                 @Arg("dateTo") @NotNull Date dateTo,
                                                                 @Arg("counteragent")  @Nullable User counteragent,
                                                                 @Arg("departments") @NotNull Set<DepartmentEntity> departments) {

        // If even one department uses all liability accounts, the query covers every liability
        // account. Otherwise it covers the union of each department's configured or default
        // accounts, minus deleted ones.
        boolean anyDepartmentWithAllLiabilities = departments.stream()
                .anyMatch(dep -> dep.getVerificationActAccountsFilter().isUseAllLiabilitiesAccounts());
        Set<Account> allAccounts;
        if (anyDepartmentWithAllLiabilities) {
            allAccounts = AccountingHelper.getAccountsByGroups(ImmutableSet.of(AccountTypeGroup.LIABILITIES));
        } else {
            allAccounts = departments.stream()
                    .map(AccountingService::getVerificationActAccountsOrDefault)
                    .flatMap(Collection::stream)
                    .filter(account -> !account.isDeleted())
                    .collect(Collectors.toSet());
        }

        // Permissions are checked on the whole union of accounts, so one forbidden account fails
        // the request for every department.
        PermissionHelper.checkResponsibilityAndPermissions(ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
                departments, Sets.newHashSet(allAccounts));

        IntervalCriteria<Date> intervalCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        // One query loads the transactions for all accounts, and the per-department loop below
        // reuses the grouped result.
        Map<Account, Collection<TransactionWrapper>> groupedTransactions = getGroupedTransactions(allAccounts, intervalCriteria, counteragent);

        Collection<AccountRegisterRecord> accountRecordList = Lists.newArrayList();
        BigDecimal balance = BigDecimal.ZERO;
        // Each department gets records only from its own accounts, restricted to that department.
        // Records are appended in department order, and the start balances of every department's
        // accounts are summed.
        for (DepartmentEntity department: departments) {
            Collection<Account> departmentAccounts = getVerificationActAccountsOrDefault(department);
            balance = balance.add(
                    buildAccountRecordsByGroupedTransactionsAccounts(departmentAccounts, counteragent, groupedTransactions,
                            Collections.singleton(department), intervalCriteria, accountRecordList));
        }
        // The combined list has no single account, and its balance is the sum of start balances,
        // not a closing balance.
        return new AccountRecordList(null, accountRecordList, balance);
    }

    /**
     * A non-remote helper. Callers that already did their own checks can turn the permission check
     * off.
     */
    public static AccountRecordList getRegisterRecordsByAccountsAndDepartments(@NotNull Collection<Account> accounts,
                                                                               @NotNull Date dateFrom,
                                                                               @NotNull Date dateTo,
                                                                               User counteragent,
                                                                               Set<DepartmentEntity> departments,
                                                                               boolean checkResponsibilityAndPermissions) {

        if (checkResponsibilityAndPermissions)
            PermissionHelper.checkResponsibilityAndPermissions(
                    ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
                    departments, Sets.newHashSet(accounts));

        IntervalCriteria<Date> intervalCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        Map<Account, Collection<TransactionWrapper>> groupedTransactions = getGroupedTransactions(accounts, intervalCriteria, counteragent);
        Collection<AccountRegisterRecord> accountRecordList = Lists.newArrayList();
        // Records for all accounts go into one collection, and the returned value is the sum of
        // their start balances.
        BigDecimal balance = buildAccountRecordsByGroupedTransactionsAccounts(accounts, counteragent, groupedTransactions, departments, intervalCriteria, accountRecordList);

        return new AccountRecordList(null, accountRecordList, balance);
    }

    /**
     * Appends the records of each account to accountRecordList and returns the total of their
     * start balances. An account with no key in groupedTransactions adds no records but still adds
     * its start balance. Running balances restart for each account, because each call to
     * buildAccountRecordList starts from that account's own start balance.
     */
    private static BigDecimal buildAccountRecordsByGroupedTransactionsAccounts(@NotNull Collection<Account> accounts,
                                                                               @Nullable User counteragent,
                                                                               @NotNull Map<Account, Collection<TransactionWrapper>> groupedTransactions,
                                                                               @Nullable Set<DepartmentEntity> departments,
                                                                               @NotNull IntervalCriteria<Date> intervalCriteria,
                                                                               @NotNull Collection<AccountRegisterRecord> accountRecordList){
        BigDecimal balance = BigDecimal.ZERO;
        for (Account account: accounts) {
            AccountRecordList recordList = buildAccountRecordList(account, counteragent, departments, null,
                    groupedTransactions.containsKey(account) ? groupedTransactions.get(account).iterator() : Collections.emptyIterator(),
                    intervalCriteria,
                    false
            );
            accountRecordList.addAll(recordList.getRecords());
            balance = balance.add(recordList.getStartBalance());
        }
        return balance;
    }

    /**
     * Возвращает отфильтрованные по соответствующим параметрам транзакции, сгруппированные по аккаунтам
     * @param accounts            счета, для которых фильтруются транзакции
     * @param intervalCriteria    период транзакций
     * @param counteragent        контрагент транзакции
     */
    private static Map<Account, Collection<TransactionWrapper>> getGroupedTransactions(@NotNull Collection<Account> accounts,
                                                                                       @NotNull IntervalCriteria<Date> intervalCriteria,
                                                                                       @Nullable User counteragent){
        // With a counteragent, the DAO query is narrowed further here to transactions whose
        // primary or secondary user equals that counteragent.
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        Iterator<TransactionWrapper> filteredTransactions;
        if (counteragent != null) {
            Iterator<TransactionWrapper> transactions =
                    transactionsDao.selectRangeByAccountsAndCounteragent(intervalCriteria, accounts, counteragent, TransactionsDao.SortOrder.ASCENDING);
            filteredTransactions = Iterators.filter(transactions,
                    Predicates.<TransactionWrapper>or(
                            Predicates.compose(Predicates.equalTo(counteragent),
                                               TransactionWrapper.FUNCTION_USER),
                            Predicates.compose(Predicates.equalTo(counteragent),
                                               TransactionWrapper.FUNCTION_SECONDARY_USER)));
        } else{
            // Without a counteragent, every transaction on these accounts in the interval is
            // taken.
            Iterator<TransactionWrapper> transactions = transactionsDao.selectRange(intervalCriteria, accounts, TransactionsDao.SortOrder.ASCENDING);
            filteredTransactions = transactions;
        }
        // Multimaps.index keeps the encounter order inside each key, so each account's
        // transactions stay in ascending date order. Accounts with no transactions have no key.
        return Multimaps.index(filteredTransactions, TransactionWrapper.FUNCTION_ACCOUNT).asMap();
    }

    /**
     * Resolves which accounts a department's verification act uses. All liability accounts win if
     * that flag is set, then an explicit account list, otherwise six liability-type accounts from
     * the chart of accounts.
     */
    @NotNull
    private static Collection<Account> getVerificationActAccountsOrDefault(@NotNull DepartmentEntity department) {
        if (department.getVerificationActAccountsFilter().isUseAllLiabilitiesAccounts())
            return AccountingHelper.getAccountsByGroups(ImmutableSet.of(AccountTypeGroup.LIABILITIES));
        else if (department.getVerificationActAccountsFilter().getAccountList() != null)
            return Lists.newArrayList(department.getVerificationActAccountsFilter().getAccountList());
        else {
            ChartOfAccounts chart = CafeSetup.getCafe().getChartOfAccounts();
            return Lists.newArrayList(
                    chart.getClientDeposits(),
                    chart.getSuppliersAdvancePaymentAccount(),
                    chart.getSuppliersAccount(),
                    chart.getInternalSuppliersAccount(),
                    chart.getEmployeeCurrentLiabilities(),
                    chart.getEmployeeDeposits()
            );
        }
    }

    /** Возвращает транзакции по списку идентификаторов */
    @Op
    @UsesDB(requiresSync = false)
    public static @NotNull Collection<AccountingTransaction> getTransactionsById(@Arg("transactionIds") @NotNull List<Guid> transactionIds) {
        // Runs an IN query on AccountingTransaction ids through PropertyUtil.split1. The lambda
        // receives the id collection to query as profileIds.
        return PropertyUtil.split1(transactionIds, profileIds -> TypedCriteria.forClass(AccountingTransaction.class)
                .add(AccountingTransaction.ID.isIn(profileIds))
                .list());
    }

    /** Возвращает транзакции, связанные с указанным документом. */
    @Op
    @UsesDB
    public static @NotNull Collection<AccountingTransaction> getTransactionsByDocumentId(@Arg("documentId") @NotNull Guid documentId) {
        // Delegates to the DAO. No permission check is made here.
        return RestoServiceLocator.get(TransactionsDao.class).getByDocumentId(documentId);
    }

    /**
     * Turns a transaction iterator into register records for one account. The steps are: drop
     * empty, out-of-department and out-of-conception transactions; build a record per transaction;
     * merge fully locked records that look the same; batch-load event details for session
     * transactions; then add the start balance at the interval's lower bound and a running
     * balance.
     */
    private static AccountRecordList buildAccountRecordList(
            Account account,
            @Nullable User counteragent,
            @Nullable Set<DepartmentEntity> departments,
            @Nullable Set<Conception> conceptions, 
            Iterator<? extends TransactionWrapper> transactions,
            IntervalCriteria<Date> intervalCriteria, 
            boolean calcStartBalanceForAllDepts)
    {
        // Holds records in the order transactions arrive, which the running balance below relies
        // on.
        List<AccountRegisterRecord> records = Lists.newArrayList();
        // The key is a normalized copy of a locked record (zero sum, empty id, no dates). The
        // value is the first record with that key, which is the one kept in records.
        Map<AccountRegisterRecord, AccountRegisterRecord> groupedRecords = new HashMap<>();
        // More than one record can point to the same cause event, hence a multimap.
        Multimap<Guid, AccountRegisterRecord> eventIdToRecord = HashMultimap.create();
        // True only when the conception filter contains the "no conception" marker, which lets
        // transactions with a null conception pass.
        final boolean includeNoConception = conceptions != null && Iterables.any(conceptions, Conception.PREDICATE_IS_NO_CONCEPTION);
        Guid emptyId = Guid.EMPTY;
        while (transactions.hasNext()) {
            TransactionWrapper wrapper = transactions.next();
            AccountingTransaction tr = wrapper.get();

            DepartmentEntity txDepartment = tr.getDepartment();
            Conception txConception = tr.getConception();

            // A transaction whose sum and amount are both null or zero has no effect on the
            // account and gets no row.
            if (DecimalUtils.isNullOrZero(wrapper.getSum()) && DecimalUtils.isNullOrZero(wrapper.getAmount()))
                continue;

            // A null department set means no filter. When a set is given, transactions without a
            // department are dropped as well.
            if (departments != null && (txDepartment == null || !departments.contains(txDepartment)))
                continue;

            // Example with filter {X} and no marker: a null conception gives (true || …) and
            // !contains(null), so it is skipped. With the marker present, a null conception gives
            // (false || false) and passes. Conception Y, not in the set, is skipped in both cases.
            if (conceptions != null && (!includeNoConception || txConception != null) && !conceptions.contains(txConception))
                continue;

            TransactionType type = tr.getType();
            Boolean cashOrderDirection = null;

            // The cash order direction is true for incoming cash order types, false for outgoing
            // ones, and null for every other type.
            if (IncomingCashOrder.NUMBERS_LOADER.isCorrespondingTransactionType(type)) {
                cashOrderDirection = true;
            } else if (OutgoingCashOrder.NUMBERS_LOADER.isCorrespondingTransactionType(type)) {
                cashOrderDirection = false;
            }

            // The record is seen from this account's side. The wrapper's secondary part supplies
            // the correspondent account and second counteragent, and the wrapper supplies the sum
            // and the to-flag.
            AccountRegisterRecord record = new AccountRegisterRecord(
                    tr.getId(),
                    tr.getDate(),
                    tr.getNum(),
                    type,
                    tr instanceof PenaltyOrBonusTransaction ? ((PenaltyOrBonusTransaction) tr).getPenaltyOrBonusType() : null,
                    wrapper.getSecondaryPart().getAccount(),
                    wrapper.getCounteragent(),
                    wrapper.getSecondaryPart().getCounteragent(),
                    wrapper.getSum(),
                    tr.getComment(),
                    txDepartment,
                    tr.getCashFlowCategory(),
                    tr.getCashOrderNumber(),
                    cashOrderDirection,
                    isAccountRecordEditable(account, wrapper.getSecondaryPart().getAccount(), tr),
                    wrapper.isToFlag()
            );

            record.setDateSecondary(tr.getDateSecondary());
            OperationInfo createdInfo = tr.getCreatedInfo();
            record.setDateCreated(createdInfo != null ? createdInfo.getDate() : null);
            record.setConception(tr.getConception());
            record.setDocumentId(tr.getDocumentId());

            OperationInfo modifiedInfo = tr.getModifiedInfo();
            // Modification date and user are set only when the transaction has modification info;
            // otherwise they stay unset.
            if (modifiedInfo != null) {
                record.setDateModified(modifiedInfo.getDate());
                record.setUserModified(modifiedInfo.getUser());
            }

            // Only session transactions with an event id are indexed, so that auth, terminal and
            // session data can be filled in later with one batch query.
            if (tr instanceof CafeSessionTransaction) {
                Guid eventId = ((CafeSessionTransaction) tr).getEventId();
                if (eventId != null) {
                    record.setCauseEventId(eventId);
                    eventIdToRecord.put(eventId, record);
                }
            }

            // Locked records get their type's editable fields, which can make them partially
            // editable and so keep them out of the merge below.
            if (!record.isEditable()) {
                record.setEditableFields(type.getEditableFields());
            }

            // полностью нередактируемые записи с одинаковыми полями объединяются в одну с суммарной суммой,
            // т.к. они всё равно влияют на остаток по счёту
            if (!record.isEditable() && !record.isPartiallyEditable()) {
                // The deep copy gets a zero sum, an empty id and null dates, so two copies are
                // equal when the records differ only in those fields. The merge depends on
                // AccountRegisterRecord's equals and hashCode over the remaining fields.
                AccountRegisterRecord copyRecord = XMLConverter.INSTANCE.deepClone(record, false);
                copyRecord.setSum(BigDecimal.ZERO);
                copyRecord.setId(emptyId);

                // Даты редактирования и бух. дата объединённой записи берутся по максимуму, дата создания - по минимуму
                Date dateModified = copyRecord.getDateModified();
                Date dateSecondary = copyRecord.getDateSecondary();
                Date dateCreated = copyRecord.getDateCreated();

                copyRecord.setDateModified(null);
                copyRecord.setDateSecondary(null);
                copyRecord.setDateCreated(null);

                AccountRegisterRecord groupedRecord = groupedRecords.get(copyRecord);
                if (groupedRecord != null) {
                    // The stored value is the record already in records, so changing it updates
                    // the visible row. Example: locked rows with sums 10 and 15 and otherwise
                    // equal fields become one row of 25 that keeps the first row's id.
                    groupedRecord.setSum(groupedRecord.getSum().add(record.getSum()));
                    groupedRecord.setDateModifiedMax(dateModified);
                    groupedRecord.setDateSecondaryMax(dateSecondary);
                    groupedRecord.setDateCreatedMin(dateCreated);
                    // The merged-away record is never added to records, but it stays in
                    // eventIdToRecord if it had an event.
                    continue;
                }
                // The first record with a given key becomes the group's representative and goes on
                // to be listed like any other record.
                groupedRecords.put(copyRecord, record);
            }
            record.setAllowedDepartments(tr.getAllowedDepartments());
            records.add(record);
        }

        // Event details are loaded after the loop, so all collected event ids are resolved in
        // batched queries instead of one query per record.
        List<Guid> eventIds = Lists.newArrayList(eventIdToRecord.keySet());
        List<CriteriaResult> eventRows = PropertyUtil.split1(eventIds, propertyValues -> {
            Criteria criteria = HibernateSession.get()
                    .createCriteria(UserActionEvent.class)
                    .add(Entity.ID.isIn(propertyValues));
            // Only the id, auth, terminal and session columns are projected, not whole event
            // entities.
            return new ProjectionBuilder()
                    .append(Entity.ID.typedValue())
                    .append(UserActionEvent.AUTH.typedValue())
                    .append(UserActionEvent.TERMINAL.typedValue())
                    .append(UserActionEvent.SESSION.typedValue())
                    .buildAndList(criteria);
        });

        for (CriteriaResult eventRow : eventRows) {

            Guid eventId = eventRow.get(Entity.ID.typedValue());
            AuthData auth = eventRow.get(UserActionEvent.AUTH.typedValue());
            Terminal terminal = eventRow.get(UserActionEvent.TERMINAL.typedValue());
            CafeSessionProperties session = eventRow.get(UserActionEvent.SESSION.typedValue());

            // Every record caused by this event gets the same auth, terminal and session. The auth
            // text is set only when auth is present.
            for (AccountRegisterRecord record: eventIdToRecord.get(eventId)) {
                record.setAuth(auth);
                if (auth != null)
                    record.setAuthStr(auth.getInfoText());
                record.setTerminal(terminal);
                record.setSession(session);
            }
        }
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        BigDecimal startingBalance;
        // When calcStartBalanceForAllDepts is true the start balance covers all departments, even
        // though the records themselves are still filtered by departments.
        Collection<DepartmentEntity> departmentsFilter = calcStartBalanceForAllDepts ? null : departments;
        // With a counteragent the start balance covers only that counteragent, to match the
        // filtered records.
        if (counteragent == null) {
            startingBalance = transactionsDao.getTotalSum(intervalCriteria.getFrom(), account, departmentsFilter);
        } else {
            startingBalance = transactionsDao.getTotalSum(intervalCriteria.getFrom(), account, departmentsFilter, counteragent);
        }

        // The running balance starts at the start balance. Example: start 100 and sums +20 then
        // -50 give balances 120 and 70. A merged group adds its whole total at the position of its
        // representative.
        BigDecimal balance = startingBalance;
        for (AccountRegisterRecord record : records) {
            balance = balance.add(record.getSum());
            record.setBalance(balance);
        }
        // The list carries the start balance, not the final running balance.
        return new AccountRecordList(account, records, startingBalance);
    }

    /**
     * A record is editable only if both accounts allow custom transactions (null accounts count as
     * allowing) and its type is non-null and editable. Two later rules can still lock it:
     * session-caused PAYIN and PAYOUT when properties do not allow them, and any store account
     * when manual store correction is off.
     */
    private static boolean isAccountRecordEditable(Account account, Account secondAccount, AccountingTransaction tr) {
        boolean editable;

        TransactionType type = tr.getType();
        editable = (account == null || account.isCustomTransactionsAllowed()) &&
                   (secondAccount == null || secondAccount.isCustomTransactionsAllowed()) &&
                   type != null && type.isEditableAdjusted();

        // PAYIN and PAYOUT made by a front session event are locked unless editing is allowed for
        // the type in properties. The same types entered without an event stay editable.
        if (editable && !type.isEditabilityPermittedInProperties()) {
            if (TransactionType.PAYIN == type || TransactionType.PAYOUT == type) {
                if (tr instanceof CafeSessionTransaction && ((CafeSessionTransaction) tr).getEventId() != null) {
                    editable = false;
                }
            }
        }
        // A store account on either side locks the record unless manual store correction is
        // allowed.
        if (editable && (account != null && account.isStore() || secondAccount != null && secondAccount.isStore())) {
            if (!RestoServiceLocator.get(RestoProperties.class).isAccountingTransactionAllowManualStoreCorrection()) {
                editable = false;
            }
        }
        return editable;
    }

    /**
     * Возвращает транзакции, проведённые по ведомости (Payroll) с указанным id.
     *
     * @param payrollId   id ведомости, транзакции по которой запрашиваются
     * @param employees   отфильтровать транзакции по сотрудникам; null означает, что фильтр не нужен, т.е. для всех
     * @return отфильтрованный список транзакций, проведённых по данной ведомости для данных сотрудников
     */
    @Op
    @UsesDB
    public static AccountRecordList getRegisterRecordsByPayroll(@Arg("payrollId") @NotNull Guid payrollId, 
                                                                @Arg("employees") @Nullable Collection<User> employees) {
        // Throws Document_is_not_saved when no payroll has this id.
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        Payroll payroll = documentsDao.getDocument(Payroll.class, payrollId);
        if (payroll != null) {
            // Payroll records always come from the employee current liabilities account, checked
            // against the payroll's departments.
            Account account = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
            Set<DepartmentEntity> departments = Sets.newHashSet(payroll.getDepartments());
            PermissionHelper.checkResponsibilityAndPermissions(ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
                    departments, Collections.singleton(account));

            // Transactions are selected for the payroll id and the payroll period. The upper date
            // passed is the day after dateTo.
            Iterator<TransactionWrapper> transactions = Iterators.filter(PayrollService.selectPayrollAndPeriodTransactions(
                    Collections.singleton(payrollId), payroll.getDateFrom(),
                    new LocalDate(payroll.getDateTo()).plusDays(1).toDate(),
                    departments, true),
                    new Predicate<TransactionWrapper>() {
                    // This field is computed once per predicate instance. When it is null, every
                    // counteragent passes.
                    Collection<User> employeesSet = CollectionsUtil.optimizeForContains(employees);
                        @Override
                        public boolean apply(TransactionWrapper tx) {
                            return employeesSet == null || employeesSet.contains(tx.getCounteragent());
                        }
                    });

            // The start balance is narrowed to a counteragent only when exactly one employee was
            // asked for. With several employees or none it covers every counteragent on the
            // account.
            final User counteragent = employees != null && employees.size() == 1 ? Iterables.getOnlyElement(employees) : null;
            // The start balance is taken at the payroll's dateFrom. The lower bound is included.
            IntervalCriteria<Date> intervalCriteria = IntervalCriteria.betweenIncludingLower(payroll.getDateFrom(), payroll.getDateTo());
            return buildAccountRecordList(account, counteragent, departments, null, transactions, intervalCriteria, false);
        }
        throw DisplayableException.error(RestoServerErrors.Document_is_not_saved);
    }

    @Op
    public static void importBankStatements(@Arg("bankStatementTransaction") @NotNull List<BankStatementTransaction> bankStatementTransactionList) {
        // Permissions are checked against every department on the statements and against both the
        // main and correspondent accounts, before anything is saved.
        PermissionHelper.checkResponsibilityAndPermissions(ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_IMPORT_BANK_TRANSACTIONS),
                Sets.newHashSet(Iterables.transform(bankStatementTransactionList, BankStatementTransaction.FUNCTION_DEPARTMENT)),
                Sets.newHashSet(
                        Iterables.concat(
                                Iterables.transform(bankStatementTransactionList, BankStatementTransaction.FUNCTION_ACCOUNT),
                                Iterables.transform(bankStatementTransactionList, BankStatementTransaction.FUNCTION_CORR_ACCOUNT)
                        )
                )
        );

       for (BankStatementTransaction bankStatementTransaction: bankStatementTransactionList) {
            AccountRegisterRecord record = bankStatementTransaction.getRecord();
            Account account = bankStatementTransaction.getAccount();

            // Если номер не указан, генерируем его тут
            if (StringUtils.isEmpty(record.getNumber())) {
                int number = CafeState.getInstance().getNextCustomTransactionNumber();
                record.setNumber(String.valueOf(number));
            }
            // Each transaction is saved and announced one at a time. An exception part way through
            // leaves the later statements unprocessed.
            AccountingTransaction transaction = createImportBankStatementTransaction(record, account);
            transaction.save();
            BackEvents.fireAccountingTransactionAdded(transaction, record.isToFlag());
        }
    }

    /**
     * The to-flag decides the direction. Example: with toFlag true, money goes from the record's
     * account to the imported account; the record's counteragent becomes the receiving user and
     * the second counteragent the sending user. With toFlag false, both pairs swap.
     */
    private static AccountingTransaction createImportBankStatementTransaction(AccountRegisterRecord record, Account account) {
        Account accountTo = record.isToFlag() ? account : record.getAccount();
        Account accountFrom = record.isToFlag() ? record.getAccount() : account;
        User userTo = record.isToFlag() ? record.getCounterAgent() : record.getSecondCounterAgent();
        User userFrom = record.isToFlag() ? record.getSecondCounterAgent() : record.getCounterAgent();
        AccountingTransaction transaction = new AccountingTransaction(new TransactionSettings(
                record.getDate(),
                TransactionType.IMPORTED_BANK_STATEMENT,
                new AccountingTransactionPart(accountFrom, userFrom),
                new AccountingTransactionPart(accountTo, userTo),
                record.getSum()
        ));
        // Number, comment, department, document link, conception and cash flow category are copied
        // from the record after construction.
        transaction.setNum(record.getNumber());
        transaction.setComment(record.getComment());
        transaction.setDepartment(record.getDepartment());
        transaction.setDocumentId(record.getDocumentId());
        transaction.setConception(record.getConception());
        transaction.setCashFlowCategory(record.getCashFlowCategory());
        return transaction;
    }

    /**
     * Сохраняет изменения в бухгалтерских транзакциях, а также добавляет новые транзакции.
     *
     * @param account           счет, с которого открыт журнал операций
     * @param recordsToUpdate   список строк реестра, описывающий первичные транзакции, которые нужно изменить.
     *                          Поле Id реестра содержит id транзакции, с которой нужно синхронизировать реестр.
     * @param recordsToAdd      список строк реестра, описывающий скоррекнные(дополняющие) транзакции, которые нужно сохранить в системе.
     */
    @Op
    public static void updateRegisterRecords(@Arg("account") @NotNull Account account,
                                             @Arg("recordsToUpdate") @NotNull List<AccountRegisterRecord> recordsToUpdate,
                                             @Arg("recordsToAdd") @NotNull List<AccountRegisterRecord> recordsToAdd) {

        // Permissions cover the departments of all records to update and add, the journal's
        // account, and each record's correspondent account.
        PermissionHelper.checkResponsibilityAndPermissions(ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_EDIT_CASH_BOOK),
                Sets.newHashSet(Iterables.transform(Iterables.concat(recordsToUpdate, recordsToAdd), TransactionInfo.FUNCTION_DEPARTMENT)),
                Sets.newHashSet(Iterables.concat(Collections.singleton(account),
                                                 Iterables.transform(Iterables.concat(recordsToUpdate, recordsToAdd),
                                                                     record -> record.getAccount()))));

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Maps the id a record was processed under to the id updateTransaction returned, so later
        // records in the same call that name the old id reach the current transaction.
        Map<Guid, Guid> transactionsWithChangedIds = Maps.newHashMap();
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        for (AccountRegisterRecord record : recordsToUpdate) {
            // получим проапдейченную транзакцию по АС старого id
            Guid transactionId = transactionsWithChangedIds.containsKey(record.getId())
                    ? transactionsWithChangedIds.get(record.getId())
                    : record.getId();
            // The record id is rewritten before the lookup, so the update is applied to the
            // transaction that currently exists.
            record.setId(transactionId);

            AccountingTransaction oldTransaction = em.get(AccountingTransaction.class, transactionId);
            if (oldTransaction == null) {
                throw RestoException.format("Transaction with given id was not found: %s", transactionId);
            }
            // The store check on updates applies only when manual store correction is not allowed
            // in properties.
            if (!restoProperties.isAccountingTransactionAllowManualStoreCorrection()) {
                checkAccountsAreNotStore(account, record.getAccount(), transactionId);
            }
            assertIsNotAutoPaymentTransaction(record);

            // A new department must match the department of any Store account involved and, when
            // the transaction has allowed departments, be one of them. A null allowed set puts no
            // limit.
            Set<DepartmentEntity> allowedDepartments = oldTransaction.getAllowedDepartments();
            DepartmentEntity newDepartment = record.getDepartment();
            if (newDepartment != null) {
                checkStoresDepartments(newDepartment, account, record.getAccount());
                if (allowedDepartments != null && !allowedDepartments.contains(record.getDepartment())) {
                    throw DisplayableException.error(RestoServerErrors.AccountingTransaction_cant_be_moved,
                            newDepartment.getName(), allowedDepartments.stream()
                                    .map(CorporatedEntity::getName)
                                    .collect(Collectors.toSet()));
                }
            }

            // When constraint checking is on, records that are neither editable nor partially
            // editable are refused.
            if (restoProperties.isAccountingTransactionCheckConstraintsViolating()) {
                if (!record.isEditable() && !record.isPartiallyEditable()) {
                    throw DisplayableException.message(RestoServerErrors.AccountingTransaction_doesnt_have_editable_type, record.getType().getShortNameLocalizedMessage())
                            .warning(false)
                            .format("Attempt to process transaction of not editable type (type id(name) = %s(%s), transaction id = %s)",
                                    record.getType().getId(), record.getType(), transactionId
                            );
                }
            }
            // The check steps above run before this call, so a refused record leaves its
            // transaction unchanged.
            AccountingTransaction updatedTransaction = AccountingHelper.updateTransaction(record, oldTransaction);

            // если mapping транзакции изменился, надо пересохранить его в карте
            if (!Objects.equals(updatedTransaction.getId(), record.getId()) &&
                !transactionsWithChangedIds.containsKey(record.getId())) {
                transactionsWithChangedIds.put(record.getId(), updatedTransaction.getId());
            }

            BackEvents.fireAccountingTransactionEdited(updatedTransaction, record.isToFlag());
        }

        for (AccountRegisterRecord record: recordsToAdd) {
            // For added records the store check runs regardless of the manual store correction
            // property, unlike the update path.
            checkAccountsAreNotStore(account, record.getAccount(), record.getId());
            // В корректировочных транзакциях номер не указан пользователем, поэтому надо сгенерить его тут
            if (StringUtils.isEmpty(record.getNumber())) {
                int number = CafeState.getInstance().getNextCustomTransactionNumber();
                record.setNumber(String.valueOf(number));
            }

            // The new transaction is built from the record against the journal account, then saved
            // and announced.
            AccountingTransaction transaction = record.createTransaction(account);
            transaction.save();
            BackEvents.fireAccountingTransactionAdded(transaction, record.isToFlag());
        }
    }

    /**
     * Only accounts that report isStore and are Store instances are checked against the
     * department; others pass.
     */
    private static void checkStoresDepartments(@NotNull DepartmentEntity department, @NotNull Account account1, @NotNull Account account2) {
        if (account1.isStore() && account1 instanceof Store) {
            checkStoreDepartment(department, (Store) account1);
        }
        if (account2.isStore() && account2 instanceof Store) {
            checkStoreDepartment(department, (Store) account2);
        }
    }

    /**
     * The transaction's department must equal the store's department. Any difference is refused
     * with both names in the message.
     */
    private static void checkStoreDepartment(@NotNull DepartmentEntity department, @NotNull Store store) {
        DepartmentEntity storeDepartment = store.getDepartment();
        if (!Objects.equals(department, storeDepartment)) {
            throw DisplayableException.error(RestoServerErrors.AccountingTransaction_bad_department_on_store_transaction,
                                             storeDepartment.getName(), store.getName(), department.getName());
        }
    }

    /** Удаление проводок по идентификаторам транзакций */
    @Op
    public static void deleteRegisterRecords(@Arg("records") @NotNull Set<Guid> recordIds) {
        // Ids are deleted one at a time, and the first one that throws stops the rest.
        for (Guid id : recordIds) {
            deleteRegisterRecord(id);
        }
    }

    /** Удаление проводки по идентификатору транзакции */
    @Op
    public static void deleteRegisterRecord(@Arg("id") Guid id) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        AccountingTransaction transaction = em.get(AccountingTransaction.class, id);
        // A transaction that cannot be found is reported with the out-of-accounting-period
        // message.
        if (transaction == null) {
            throw DisplayableException.message(RestoServerErrors.AccountingTransaction_is_out_of_accounting_period)
                    .messageBody(LocalizationUtil.getMessage(RestoServerErrors.AccountingTransaction_cant_be_deleted))
                    .cause(null);
        }
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // With constraint checking on, only transactions whose type is editable can be deleted.
        if (restoProperties.isAccountingTransactionCheckConstraintsViolating()) {
            if (!transaction.getType().isEditableAdjusted()) {
                throw DisplayableException.message(RestoServerErrors.AccountingTransaction_doesnt_have_editable_type, transaction.getType().getShortNameLocalizedMessage())
                        .warning(false)
                        .format("Attempt to process transaction of not editable type (type id(name) = %s(%s), transaction id = %s)",
                                transaction.getType().getId(), transaction.getType(), transaction.getId()
                        );
            }
        }

        if (!restoProperties.isAccountingTransactionAllowManualStoreCorrection()) {
            checkAccountsAreNotStore(transaction);
        }
        // Penalty or bonus transactions are cancelled through EmployeeHelper with an empty
        // comment. The permission check, session item cleanup and delete in the other branch are
        // not run for them.
        if (transaction instanceof PenaltyOrBonusTransaction) {
            EmployeeHelper.cancelPenaltyOrBonusTransaction(id, "", false);
        } else {
            PermissionHelper.checkResponsibilityAndPermissions(ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_EDIT_CASH_BOOK),
                    transaction.getDepartments(), ImmutableSet.of(transaction.getAccountFrom(), transaction.getAccountTo()));
            // Closed session document items linked to the transaction are removed before the
            // transaction itself.
            AccountingHelper.deleteClosedSessionDocumentItems(transaction.getId());
            transaction.delete();
        }

        // The deleted event fires for both branches with the loaded transaction.
        BackEvents.fireAccountingTransactionDeleted(transaction, false);
    }
    
    /**
     * Shared by updates and additions. Null accounts pass, and any store account is refused with
     * the transaction id in the message.
     */
    private static void checkAccountsAreNotStore(Account account1, Account account2, @NotNull Guid transactionId) {
        assertIsNotStore(account1, transactionId);
        assertIsNotStore(account2, transactionId);
    }

    /**
     * The same rule as above, applied to both sides of a stored transaction.
     */
    private static void checkAccountsAreNotStore(@NotNull AccountingTransaction tr) {
        assertIsNotStore(tr.getAccountFrom(), tr.getId());
        assertIsNotStore(tr.getAccountTo(), tr.getId());
    }

    private static void assertIsNotStore(Account account, @NotNull Guid transactionId) {
        if (account != null && account.isStore()) {
            throw DisplayableException.message(RestoServerErrors.AccountingTransaction_store_cant_be_changed_manually, account.getNameLocalized())
                    .warning(false)
                    .format("Attempt to manually modify store transaction (transaction id = %s)", transactionId);
        }
    }

    /**
     * A correction record of incoming service payment or invoice payment type whose account is the
     * money-given-on-account account is refused. The existing transaction is loaded only to go
     * into the error text.
     */
    private static void assertIsNotAutoPaymentTransaction(AccountRegisterRecord record) {
        Account moneyGivenOnAccount = CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount();
        if ((record.getType() == TransactionType.INCOMING_SERVICE_PAYMENT || record.getType() == TransactionType.INVOICE_PAYMENT)
                && moneyGivenOnAccount.equals(record.getAccount()))
        {
            AccountingTransaction transaction = RestoServiceLocator.get(EntityManager.class).get(AccountingTransaction.class, record.getId());
            throw DisplayableException.message(RestoServerErrors.AccountingTransaction_manual_to_auto_invoice_payment_forgery, moneyGivenOnAccount.getName())
                    .format("Attempt to disguise manual payment transaction as auto. Correction record: %s, existing transaction: %s", record, transaction);
        }
    }


    /** Дополняет исходные суммы по счетам нулевыми значениями для отсутствующих счетов плана счетов,
     * исключает счета доходов/расходов и меняет знак остатков для всех счетов, кроме активов.
     */
    private @NotNull @NotTransacted
    static Map<Account, BigDecimal> postprocessSumsByAccounts(@NotNull Map<Account, BigDecimal> amounts) {
        // Starts from a copy of the sums, then goes over every account. Income and expense
        // accounts are removed, accounts without a sum get zero, and non-asset sums are negated.
        // Example: a liability at -500 becomes 500, an asset at 300 stays 300, and a cash account
        // with no transactions gets 0. Keys of accounts outside getAllCopy stay as given.
        Map<Account, BigDecimal> result = new HashMap<Account, BigDecimal>(amounts);
        for (Account account : RestoServiceLocator.get(EntityManager.class).getAllCopy(Account.class)) {
            if (account.getType().getGroup() == AccountTypeGroup.INCOME_EXPENSES) {
                result.remove(account);
            } else {
                if (!amounts.containsKey(account)) {
                    result.put(account, BigDecimal.ZERO);
                } else {
                    if (account.getType().getGroup() != AccountTypeGroup.ASSETS) result.put(account, result.get(account).negate());
                }
            }
        }
        return result;
    }

    /** Рассчитывает остатки по счетам плана счетов на указанную дату
     */
    @Op
    @UsesDB(requiresSync=false)
    public static @NotNull Map<Account, BigDecimal> getAccountsBalanceForDepartments(@Arg("dateAt") @NotNull Date dateAt,
            @Arg("department") @Nullable List<DepartmentEntity> departments) {
        Map<Account, BigDecimal> amounts;
        // A null department list means balances over all departments. Otherwise the list is turned
        // into a set for the DAO.
        if (departments == null) {
            amounts = RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedSum(dateAt).getAmounts();
        } else {
            Set<DepartmentEntity> departmentSet = new HashSet<DepartmentEntity>(departments);
            amounts = RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedSumForDepartments(dateAt, departmentSet).getAmounts();
        }
        return postprocessSumsByAccounts(amounts);
    }

    /** Рассчитывает текущий остаток на указанной дате по одному счету.
     */
    @Op
    @UsesDB(requiresSync=false)
    public static @NotNull BigDecimal getAccountBalanceForDepartment(@Arg("dateAt") @NotNull Date dateAt,
                                                            @Arg("account") @NotNull Account account,
                                                            @Arg("department") @Nullable DepartmentEntity department) {
        // Returns the raw DAO total, with no sign change and without the postprocessing used for
        // all-account balances.
        return RestoServiceLocator.get(TransactionsDao.class).getTotalSum(dateAt, account, department);
    }


    /** Рассчитывает остатки по кассовым счетам на указанную дату для каждого подразделения.
     */
    @Op
    @UsesDB(requiresSync=false)
    public static @NotNull Map<DepartmentEntity, Map<Account, BigDecimal>> getCashAccountsBalanceByDepartments(@Arg("dateAt") @NotNull Date dateAt, 
                                                                                                              @Arg("departments") @NotNull List<DepartmentEntity> departments) {
        // Each department gets a full balance computation, and only accounts of type CASH are kept
        // from it. This means one grouped query per department.
        Map<DepartmentEntity, Map<Account, BigDecimal>> result = new HashMap<>();
        for (DepartmentEntity department: departments) {
            Map<Account, BigDecimal> cashAccountsBalances = new HashMap<>();
            getAccountsBalanceForDepartments(dateAt, Collections.singletonList(department)).entrySet().stream()
                    .filter(entry -> entry.getKey().getType() == AccountType.CASH)
                    .forEach(entry -> cashAccountsBalances.put(entry.getKey(), entry.getValue()));
            result.put(department, cashAccountsBalances);
        }
        return result;
    }

    /** Рассчитывает текущий остаток на указанной дате по одному счету по одному контрагенту для конкретного отдела
     */
    @Op
    @UsesDB(requiresSync=false)
    public static @NotNull BigDecimal getAccountBalanceForDepartmentAndCounteragent(@Arg("dateAt") @NotNull Date dateAt,
                                                                           @Arg("account") @NotNull Account account,
                                                                           @Arg("department") @Nullable DepartmentEntity department,
                                                                           @Arg("counteragent") @Nullable User counteragent) {
        // A null department or counteragent is passed straight to the DAO; how it is treated is up
        // to the DAO.
        return RestoServiceLocator.get(TransactionsDao.class).getTotalSum(dateAt, account, department, counteragent);
    }


    /** Рассчитывает текущий остаток на указанной дате по одному счету по одному контрагенту
     */
    @Op
    @UsesDB(requiresSync=false)
    public static @NotNull BigDecimal getAccountBalanceForCounteragent(@Arg("dateAt") @NotNull Date dateAt,
            @Arg("account") @NotNull Account account,
            @Arg("counteragent") @Nullable User counteragent) {
        // Same as above without a department argument.
        return RestoServiceLocator.get(TransactionsDao.class).getTotalSum(dateAt, account, counteragent);
    }

    // PayInType, PayOutType and PayCollectionType  Manage
    @Op
    public static void addPayInOutType(@Arg("payInOutType") ByValue<PayInOutType> payInOutType) {

        // Saves first and then fires the created event with the incoming value.
        EntityUtil.saveEntity(payInOutType);
        BackEvents.firePayInOutTypeCreated(payInOutType.value());
    }

    @Op
    public static void updatePayInOutType(@Arg("payInOutType") ByValue<PayInOutType> payInOutType) {
        EntityUtil.updateEntity(payInOutType);
        BackEvents.firePayInOutTypeUpdated(payInOutType.value());
    }

    @Op
    public static void deletePayInOutType(@Arg("payInOutType") PayInOutType payInOutType) {
        // Deleting uses markDeleted, while restoring below only clears the flag. Both fire the
        // same deleted event with the matching boolean.
        payInOutType.markDeleted();
        BackEvents.firePayInOutTypeDeleted(payInOutType, true);
    }

    @Op
    public static void undeletePayInOutType(@Arg("payInOutType") PayInOutType payInOutType) {
        payInOutType.setDeleted(false);
        BackEvents.firePayInOutTypeDeleted(payInOutType, false);
    }

    // Manage RemovalTypes
   @Op
   public static void addRemovalType(@Arg("removalType") ByValue<RemovalType> removalType, @Arg("LocalId") Integer localId) {
       // A given local id is set on the value before the save, so it is stored with the new
       // entity.
       if (localId != null) {
           removalType.value().setLocalId(localId);
       }
       EntityUtil.saveEntity(removalType);
       BackEvents.fireRemovalTypeCreated(removalType.value());
   }

   @Op
   public static void updateRemovalType(@Arg("removalType") ByValue<RemovalType> removalType, @Arg("LocalId") Integer localId) {
       // With a local id the value is merged and saved directly, not through updateEntity. Without
       // one the usual update path runs.
       if (localId != null) {
           removalType.value().setLocalId(localId);
           removalType.value().mergeSaveOrUpdate();
       } else {
           EntityUtil.updateEntity(removalType);
       }
       BackEvents.fireRemovalTypeUpdated(removalType.value());
   }

   @Op
   public static void deleteRemovalType(@Arg("removalType") RemovalType removalType, @Arg("delete") boolean delete) {
       // One method handles both deleting and restoring, depending on the flag.
       removalType.setDeleted(delete);
       BackEvents.fireRemovalTypeDeleted(removalType, delete);
   }

   @Op
   public static void addPaymentType(@Arg("paymentType") ByValue<PaymentType> paymentType, @Arg("LocalId") Integer localId) {
       // The original copy is taken before the save, so the FiscalPaymentTypeCreationHandler call
       // can compare the state before and after.
       PaymentType originalTypeCopy = FiscalPaymentTypeCreationHandler.getOriginalPaymentTypeCopy(paymentType);
       if (localId != null) {
           paymentType.value().setLocalId(localId);
       }
       PaymentType savedType = EntityUtil.saveEntity(paymentType);
       FiscalPaymentTypeCreationHandler.updatePlatiusPaymentTypes(originalTypeCopy, savedType);
       // The department check runs after the save. A payment type whose departments are not inside
       // its discount's departments is refused.
       checkPaymentTypeAndDiscountDepartments(savedType);
       BackEvents.firePaymentTypeCreated(paymentType.value());
   }

   @Op
   public static void updatePaymentType(@Arg("paymentType") ByValue<PaymentType> paymentType, @Arg("LocalId") Integer localId) {
       // The original and a deep copy of it are captured before updateEntity, because the
       // comparisons below need the state before the update.
       PaymentType originalType = EntityUtil.getOriginalEntity(paymentType);
       PaymentType originalTypeCopy = EntityUtil.deepClone(originalType);
       // The department set is copied here so the later change check compares against the old
       // contents.
       Set<DepartmentEntity> originalDepartments = (originalType != null && originalType.getDepartments() != null) ? Sets.newHashSet(originalType.getDepartments()) : null;
       PaymentType changedType = EntityUtil.updateEntity(paymentType);
       FiscalPaymentTypeCreationHandler.updatePlatiusPaymentTypes(originalTypeCopy, paymentType.value());
       // Each update also applies the incoming deleted flag and fires the deleted event with it,
       // even when the flag did not change.
       deletePaymentType(changedType, paymentType.value().isDeleted());

       Set<DepartmentEntity> changedDepartments = changedType.getDepartments();
       checkPaymentTypeAndDiscountDepartments(changedType);
       // Linked discount constraints and settings get a new revision only when an original existed
       // and the department set changed. Two null sets count as equal.
       if (originalType != null && !Objects.equals(originalDepartments, changedDepartments)) {
           updatePaymentTypeDiscountConstraints(changedType);
           updateIikoNetSettings(changedType);
       }
       // The local id is set on the updated entity after the update and after the linked revisions
       // have been bumped.
       if (localId != null) {
           changedType.setLocalId(localId);
       }
       BackEvents.firePaymentTypeUpdated(paymentType.value());
   }

    /**
     * Checked only in a chain edition and only when the payment type has a discount. A discount
     * with null departments is unrestricted. Otherwise the payment type must list departments, and
     * all of them must belong to the discount.
     */
    private static void checkPaymentTypeAndDiscountDepartments(@NotNull PaymentType paymentType) {
        if (EditionManager.getInstance().current().isChain() && paymentType.getDiscount() != null) {
            if ((paymentType.getDiscount().getDepartments() != null) &&
                (paymentType.getDepartments() == null || !paymentType.getDiscount().getDepartments().containsAll(paymentType.getDepartments()))) {
                throw DisplayableException.error(RestoServerErrors.PaymentType_is_linked_to_departments_but_discount_isnt);
            }
        }
    }

    /**
     * Bumps the revision of every non-deleted discount constraint that refers to this payment
     * type.
     */
    private static void updatePaymentTypeDiscountConstraints(@NotNull PaymentType paymentType) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<PaymentTypeDiscountConstraint> constraints = em.getAllNotDeletedCopy(PaymentTypeDiscountConstraint.class);
        for (PaymentTypeDiscountConstraint constraint: constraints) {
            if (paymentType.equals(constraint.getPaymentType())) {
                constraint.bumpRevision();
            }
        }
    }

    /**
     * Bumps the revision of every non-deleted IikoNetSettings whose related type is this payment
     * type.
     */
    private static void updateIikoNetSettings(@NotNull PaymentType paymentType) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<IikoNetSettings> iikoNetSettingsList = em.getAllNotDeletedCopy(IikoNetSettings.class);
        for (IikoNetSettings iikoNetSettings: iikoNetSettingsList) {
            if (paymentType.equals(iikoNetSettings.getRelatedType())) {
                iikoNetSettings.bumpRevision();
            }
        }
    }


    /**
     * Updates the payment system.
     *
     * @param paymentSystem - payment system to update
     */
    @Op
    public static void updatePaymentSystem(@Arg("paymentSystem") ByValue<PaymentSystem> paymentSystem) {
        // Only the entity is updated; no event is fired here.
        EntityUtil.updateEntity(paymentSystem);
    }

    @Op
    public static void deletePaymentType(@Arg("paymentType") PaymentType paymentType, @Arg("delete") boolean delete) {
        paymentType.setDeleted(delete);
        BackEvents.firePaymentTypeDeleted(paymentType, delete);
    }

    @Op
    public static void createOrUpdatePaymentTypes(@Arg("paymentType") List<ByValue<PaymentType>> paymentTypes) {
        // A null list is ignored. Each entry is saved or updated without any event.
        if (paymentTypes != null) {
            for (ByValue<PaymentType> type : paymentTypes) {
                EntityUtil.saveOrUpdateEntity(type);
            }
        }
    }

    @Op
    public static Collection<AccountingTransaction> addPayInOrOutByDepartments(@Arg("account") Account account,
                                             @Arg("counterAgentTo") @Nullable User counterAgentTo,
                                             @Arg("payInOutType") PayInOutType payInOutType,
                                             @Arg("date") Date date,
                                             @Arg("counterAgent") @Nullable User counterAgent,
                                             @Arg("corrAccount") Account corrAccount,
                                             @Arg("departmentSumMap") Map<DepartmentEntity, BigDecimal> departmentSumMap,
                                             @Arg("cashFlowCategory") @Nullable CashFlowCategory cashFlowCategory,
                                             @Arg("conception") @Nullable Conception conception,
                                             @Arg("payrollId") @Nullable Guid payrollId,
                                             @Arg("cashOrderNumber") @Nullable String cashOrderNumber,
                                             @Arg("comment") @Nullable String comment) {
        Collection<AccountingTransaction> transactions = Lists.newArrayList();

        // One transaction is made per department entry, with that department's sum and the same
        // other arguments, in the map's iteration order.
        for (Map.Entry<DepartmentEntity, BigDecimal> entry : departmentSumMap.entrySet()) {
            transactions.add(addPayInOrOut(account, counterAgentTo, payInOutType, date, counterAgent,
                                           corrAccount, entry.getValue(), entry.getKey(), cashFlowCategory,
                                           conception, payrollId, cashOrderNumber, comment));
        }
        return transactions;
    }

    public static AccountingTransaction addPayInOrOut(@Arg("account") Account account,
                                  @Arg("counterAgentTo") @Nullable User counterAgentTo,
                                  @Arg("payInOutType") PayInOutType payInOutType,
                                  @Arg("date") Date date,
                                  @Arg("counterAgent") @Nullable User counterAgent,
                                  @Arg("corrAccount") Account corrAccount,
                                  @Arg("sum") BigDecimal sum,
                                  @Arg("department") DepartmentEntity department,
                                  @Arg("cashFlowCategory") @Nullable CashFlowCategory cashFlowCategory,
                                  @Arg("conception") @Nullable Conception conception,
                                  @Arg("payrollId") @Nullable Guid payrollId,
                                  @Arg("cashOrderNumber") @Nullable String cashOrderNumber,
                                  @Arg("comment") String comment) {
        // Sums must be zero or more; the direction comes from the pay type. Example: a PAYOUT of
        // 100 is stored as -100, and a PAYIN of 100 stays 100.
        if (sum.signum() < 0) {
            throw RestoException.format("sum is negative: %s", sum);
        }
        switch (payInOutType.getTransactionType()) {
            case PAYIN:
                break;
            case PAYOUT:
                sum = sum.negate();
                break;
            // Pay collections are refused here, as is any type other than PAYIN or PAYOUT.
            case PAY_COLLECTION:
                throw RestoException.format("Pay collections are not allowed for office");
            default:
                throw RestoException.format("Illegal transaction type: %s", payInOutType.getTransactionType());
        }
        // The counteragent's salary department is checked against this department and date before
        // anything is built.
        EmployeeHelper.assertEmployeeSalaryDepartment(department, counterAgent, date);
        // The correspondent account and counteragent form the from side, and the main account with
        // counterAgentTo forms the to side.
        TransactionSettings settings = new TransactionSettings(
                date,
                payInOutType.getTransactionType(),
                new AccountingTransactionPart(corrAccount, counterAgent),
                new AccountingTransactionPart(account, counterAgentTo),
                sum
        );
        settings.department(department);
        settings.cashFlowCategory(cashFlowCategory);
        // The stored comment comes from the pay type given the caller's comment.
        settings.comment(payInOutType.getTransactionComment(comment));

        AccountingTransaction transaction = new AccountingTransaction(settings);

        // A given cash order number is used as is. Otherwise a number is generated through the
        // cash order document.
        if (cashOrderNumber != null)
            transaction.setCashOrderNumber(cashOrderNumber);
        else
            assignTransactionCashOrderNumber(transaction);

        if (payrollId != null) {
            // Document info is filled from the payroll before the conception rules below run.
            transaction.fillDocumentInfo(RestoServiceLocator.get(EntityManager.class).getStrict(Payroll.class, payrollId)); //проверим, что документ реальный
        }
        // A conception already on the transaction is kept. Otherwise the explicit argument is
        // used, and after that the pay type's own conception.
        if(transaction.getConception() == null) {
            if(conception != null) {
                transaction.setConception(conception);
            } else if(payInOutType.getConception() != null ) {
                transaction.setConception(payInOutType.getConception());
            }
        }

        transaction.save();
        return transaction;
    }

    /**
     * Makes one transaction per employee with that employee as the counteragent. If a cash order
     * number is given, every transaction shares it; if not, each gets its own generated number.
     */
    @Op(waitFlush=true)
    public static Map<User, AccountingTransaction> addPayInOrOutForListEmployees(@Arg("userPays") Map<User, BigDecimal> userPays,
                                                                                 @Arg("account") Account account,
                                                                                 @Arg("counterAgentTo") @Nullable User counterAgentTo,
                                                                                 @Arg("payInOutType") PayInOutType payInOutType,
                                                                                 @Arg("date") Date date,
                                                                                 @Arg("corrAccount") Account corrAccount,
                                                                                 @Arg("department") DepartmentEntity department,
                                                                                 @Arg("cashFlowCategory") @Nullable CashFlowCategory cashFlowCategory,
                                                                                 @Arg("conception") @Nullable Conception conception,
                                                                                 @Arg("payrollId") @Nullable Guid payrollId,
                                                                                 @Arg("cashOrderNumber") @Nullable String cashOrderNumber,
                                                                                 @Arg("comment") String comment) {
        Map<User, AccountingTransaction> transactions = new HashMap<>();

        for (Map.Entry<User, BigDecimal> userPay : userPays.entrySet()) {
            AccountingTransaction transaction = addPayInOrOut(account, counterAgentTo, payInOutType, date, userPay.getKey(),
                                          corrAccount, userPay.getValue(), department, cashFlowCategory, conception, payrollId,
                                          cashOrderNumber, comment);
            transactions.put(userPay.getKey(), transaction);

        }
        return transactions;
    }

    /**
     * Numbers are generated only when the transaction yields a cash order document that has no
     * number yet. The number is saved on the document first and then copied to the transaction.
     */
    public static void assignTransactionCashOrderNumber(AccountingTransaction transaction) {
        StubDocument cashOrder = transaction.createCashOrderDocument();
        if (cashOrder != null && Strings.isNullOrEmpty(cashOrder.getDocumentNumber())) {
            DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
            String number = numberManager.generateNew(cashOrder);
            cashOrder.setDocumentNumber(number);
            cashOrder.saveNumber();
            transaction.setCashOrderNumber(number);
        }
    }

    /**
     * The opening transaction runs from the opening balance account to the given account. Its sum
     * is negated for types whose isDebitAccount is false. Example: a start balance of 250 on such
     * a type gives -250.
     */
    private static AccountingTransaction createOpeningBalanceTransaction(Account account) {
        Date date = account.getStartBalanceDate();
        Account accountFrom = CafeSetup.getCafe().getAccounts().getOpeningBalance();
        BigDecimal sum = account.getStartBalanceSum();
        return new AccountingTransaction(date, TransactionType.OPENING_BALANCE, new AccountingTransactionPart(accountFrom), new AccountingTransactionPart(account),
                    account.getType().isDebitAccount() ? sum : sum.negate());
    }

    // Manage OrderType
    @Op
    public static void addOrderType(@Arg("orderType") ByValue<OrderType> orderType) {

        // Saves first and then fires the created event with the incoming value.
        EntityUtil.saveEntity(orderType);
        BackEvents.fireOrderTypeCreated(orderType.value());
    }

    @Op
    public static void updateOrderType(@Arg("orderType") ByValue<OrderType> orderType) {
        EntityUtil.updateEntity(orderType);
        BackEvents.fireOrderTypeUpdated(orderType.value());
    }

    @Op
    public static void deleteOrderType(@Arg("orderType") OrderType orderType) {
        // Deleting uses markDeleted, while restoring below only clears the flag. Both fire the
        // same deleted event.
        orderType.markDeleted();
        BackEvents.fireOrderTypeDeleted(orderType, true);
    }

    @Op
    public static void undeleteOrderType(@Arg("orderType") OrderType orderType) {
        orderType.setDeleted(false);
        BackEvents.fireOrderTypeDeleted(orderType, false);
    }
}
