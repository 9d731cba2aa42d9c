/*
 * Remote "payroll" service that lists payroll documents for the current period and computes
 * per-employee payroll items from transactions on the employee current-liabilities account. Both
 * public getPayrollItems entry points lead to the private overload. It widens the interval to
 * whole days and collects IDs of later NEW or PROCESSED payroll documents. It then selects
 * transactions through selectPayrollAndPeriodTransactions and folds them in
 * buildPayrollItemsByTransactions. The fold starts each employee from the balance at dateFrom.
 * Transaction selection merges a date-range scan, narrowed by transactionsScopePredicate, with the
 * computed documents' own transactions.
 */
package resto.back.employees.payroll;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.TransactionWrapperImpl;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.reports.AccountCounteragentPair;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;

@RemoteService(name = "payroll")
public class PayrollService {
    @Op
    public static List<PayrollDocumentListRecord> getBriefPayrollList() {
        final List<PayrollDocumentListRecord> records = Lists.newArrayList();
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);

        // The interval comes from the entity manager's current period and is passed to the
        // read-only document query as is.
        final IntervalCriteria<Date> period = entityManager.getCurrentPeriod(true);
        records.addAll(dao.getDocumentsReadOnly(Payroll.class, period)
                .stream()
                .map(Payroll::createBriefRecord)
                .collect(Collectors.toList()));

        return records;
    }

    /**
     * Выплаты сотрудникам за период
     *
     * @param dateInterval Период
     * @param department   Подразделение
     * @return Список статей выплат сотрудникам
     */
    @Op
    @UsesDB
    public static List<PayrollItem> getPayrollItemsForPeriod(
            @Arg(value = "period") DateInterval dateInterval,
            @Arg(value = "department") DepartmentEntity department
    ) {
        // A null payrollId means no document's payouts count as paid. Payouts and advances of all
        // documents except later ones reduce the opening balance instead, and no document
        // transactions are fetched by ID.
        return getPayrollItems(null, department, dateInterval.getDateFrom(), dateInterval.getDateTo());
    }

    /**
     * Расчет зарплаты в документе
     *
     * @param payrollId Идентификатор документа
     * @return Список статей выплат сотрудникам
     */
    @Op
    @UsesDB
    public static List<PayrollItem> getPayrollItems(@Arg(value = "payrollId") @NotNull Guid payrollId) {

        final Payroll payroll = RestoServiceLocator.get(DocumentsDao.class).getDocument(Payroll.class, payrollId);
        // A missing document is reported as an illegal argument rather than an empty list.
        if (payroll == null) {
            throw Exceptions.illegalArgument("Payroll not found by id %s", payrollId);
        }

        // The document's own department and dates define the calculation, so callers cannot
        // override them.
        return getPayrollItems(payrollId, payroll.getDepartment(), payroll.getDateFrom(), payroll.getDateTo());
    }

    private static List<PayrollItem> getPayrollItems(
            @Nullable Guid payrollId,
            @NotNull DepartmentEntity department,
            @NotNull Date dateFrom,
            @NotNull Date dateTo) {

        // Округляем границы интервала: dateFrom до начала дня, dateTo до начала следующего дня
        dateFrom = new LocalDate(dateFrom).toDateTimeAtStartOfDay().toDate();
        // The end moves to the start of the next day, making the interval half-open and covering
        // the whole last day; e.g. dateTo 31 March 14:00 becomes 1 April 00:00.
        dateTo = new LocalDate(dateTo).plusDays(1).toDateTimeAtStartOfDay().toDate();
        final Collection<DepartmentEntity> departments = Collections.singleton(department);
        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        // IDs of NEW or PROCESSED payroll documents matched by greaterOrEqualsThan(dateTo). The
        // fold never subtracts their payouts and advances from the opening balance.
        final Collection<Guid> laterPayments = Sets.newHashSet(Iterables.transform(
                documentsDao.getDocumentsByDepartmentsAndStatus(Payroll.class, IntervalCriteria.greaterOrEqualsThan(dateTo),
                        departments, EnumSet.of(DocumentStatus.NEW, DocumentStatus.PROCESSED)), Entity.FUNCTION_ID));
        // Passing false scans from dateFrom with no upper bound. Payouts of other documents after
        // the interval therefore reach the fold, where laterPayments decides whether each one is
        // counted.
        final Iterator<TransactionWrapper> txIterator = selectPayrollAndPeriodTransactions(
                payrollId != null ? Collections.singleton(payrollId) : null, dateFrom, dateTo, departments, false);

        return buildPayrollItemsByTransactions(payrollId, dateFrom, department, txIterator, laterPayments);
    }

    /**
     * Package-private fold of an already-selected transaction stream into one PayrollItem per
     * counteragent. Items are created lazily, both for opening balances and for transactions.
     */
    static List<PayrollItem> buildPayrollItemsByTransactions(
            Guid payrollId,
            Date dateFrom,
            DepartmentEntity department,
            Iterator<TransactionWrapper> txIterator,
            Collection<Guid> laterPayments) {

        final Map<User, PayrollItem> itemsByUser = new HashMap<>();
        final Account employeeCurrentLiabilities = getEmployeeCurrentLiabilitiesAccount();

        final TransactionsDao txDao = RestoServiceLocator.get(TransactionsDao.class);
        // Grouped account and counteragent sums as of dateFrom for the single department; only
        // keys on the liabilities account are used below.
        final AmountMap<AccountCounteragentPair, BigDecimal> initialBalance =
                txDao.getTotalGroupedDetailedSumByDepartments(dateFrom, Collections.singleton(department));

        for (AccountCounteragentPair key : initialBalance.getKeys()) {
            final User counteragent = key.getCounteragent();
            if (employeeCurrentLiabilities.equals(key.getAccount()) && counteragent != null) {
                // The balance sign is flipped, so a stored -1000 becomes an opening balance of
                // 1000 owed to the employee. Keys without a counteragent are ignored.
                itemsByUser.computeIfAbsent(counteragent, PayrollItem::new)
                        .setInitialBalance(initialBalance.getAmount(key).negate());
            }
        }

        while (txIterator.hasNext()) {
            final TransactionWrapper tx = txIterator.next();

            // Transactions without a counteragent cannot be attributed to an employee and are
            // skipped.
            if (tx.getCounteragent() == null) {
                continue;
            }

            final PayrollItem item = itemsByUser.computeIfAbsent(tx.getCounteragent(), PayrollItem::new);
            final BigDecimal sum = tx.getSum();

            // Types not listed here still create an empty item, which NOT_ZERO removes at the end
            // unless other figures exist.
            switch (tx.getType()) {
                case PAYIN:
                    // PAYIN adds its absolute value, so its stored sign does not matter.
                    item.addEarning(sum.abs());
                    break;
                case TARIFF_PERCENT:
                case TARIFF_HOUR:
                case INCENTIVE_PAYMENT:
                case BONUS:
                case EMPLOYEE_PAYMENT:
                    // Accrual types are negated, so a -500 accrual becomes +500 of earnings.
                    item.addEarning(sum.negate());
                    break;
                case PENALTY:
                case PREPAY:
                case CASH_SHORTAGE:
                case CLOSE_AT_EMPLOYEE_EXPENSE:
                case OUTGOING_INVOICE_REVENUE:
                case CREDIT:
                    // Retentions are added with their stored sign.
                    item.addRetained(sum);
                    break;
                case PAYOUT:
                    // Выплата по рассчитываемому документу учитывается как выплаченная; если её проводка
                    // раньше начала интервала, сумма возвращается во входящий остаток.
                    final Guid documentId = tx.get().getDocumentId();
                    // With a null payrollId this never matches, so every payout takes the other
                    // branch. When it matches and the posting is before dateFrom, paid and opening
                    // balance both rise by the sum, leaving getLiabilities unchanged.
                    if (payrollId != null && payrollId.equals(documentId)) {
                        item.addPayed(sum);
                        if (tx.getDate().before(dateFrom)) {
                            item.setInitialBalance(item.getInitialBalance().add(sum));
                        }
                    } else {
                        // Выплаты других документов, кроме более поздних, вычитаются из входящего остатка.
                        if (!laterPayments.contains(documentId)) {
                            // E.g. an opening balance of 1000 and an earlier 200 payout of another
                            // document leave 800.
                            item.setInitialBalance(item.getInitialBalance().subtract(sum));
                        }
                    }
                    break;
                case SESSION_ACCEPTANCE:
                    // The direction flag splits this type: the to side counts as retained, the
                    // other side as negated earnings.
                    if (tx.isToFlag()) {
                        item.addRetained(sum);
                    } else {
                        item.addEarning(sum.negate());
                    }
                    break;
                case ADVANCE:
                    final Guid advanceDocumentId = tx.get().getDocumentId();
                    // Handled exactly like PAYOUT, including the adjustment for postings before
                    // dateFrom.
                    if (payrollId != null && payrollId.equals(advanceDocumentId)) {
                        item.addPayed(sum);
                        if (tx.getDate().before(dateFrom)) {
                            item.setInitialBalance(item.getInitialBalance().add(sum));
                        }
                    } else {
                        // Авансы других документов, кроме более поздних, вычитаются из входящего остатка.
                        if (!laterPayments.contains(advanceDocumentId)) {
                            item.setInitialBalance(item.getInitialBalance().subtract(sum));
                        }
                    }
                    break;
                case CUSTOM:
                    // The direction mapping is the reverse of SESSION_ACCEPTANCE: the to side
                    // counts as negated earnings, the other side as retained.
                    if (tx.isToFlag()) {
                        item.addEarning(sum.negate());
                    } else {
                        item.addRetained(sum);
                    }
                    break;
            }
        }

        // Items come from a HashMap, so the list order is unspecified.
        return Lists.newArrayList(Iterables.filter(itemsByUser.values(), PayrollItem.NOT_ZERO));
    }

    private static Account getEmployeeCurrentLiabilitiesAccount() {
        // Read from the cafe setup on every call, so both selection and fold use the account
        // configured at that moment.
        return CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
    }

    /**
     * Выбор проводок по счету текущих обязательств перед сотрудниками из периода расчета плюс проводки
     * документов payrollIds, даже если они не попали в период расчета.
     *
     * @param payrollIds IDs документов для которых выполняется расчет, чьи проводки включаются даже за границей интервала
     * @param dateFrom   начальная дата
     * @param dateTo     конечная дата
     * @param departments набор подразделений, к которым должны относиться проводки (может быть null для всех подразделений)
     * @param filterOutOtherPayrollTransactions Фильтровать или нет проводки выплат других документов,
     *                                          не попадающие в интервал
     * @return итератор проводок за период с учетом документов
     */
    public static Iterator<TransactionWrapper> selectPayrollAndPeriodTransactions(
            @Nullable Collection<Guid> payrollIds,
            @NotNull Date dateFrom,
            @NotNull Date dateTo,
            @Nullable Collection<DepartmentEntity> departments,
            boolean filterOutOtherPayrollTransactions) {

        final TransactionsDao txDao = RestoServiceLocator.get(TransactionsDao.class);
        final Account account = getEmployeeCurrentLiabilitiesAccount();

        // With filtering on, the scan is limited to [dateFrom, dateTo); otherwise it runs
        // open-ended from dateFrom and the predicate alone trims postings after dateTo.
        final Iterator<? extends TransactionWrapper> periodTxIterator = Iterators.filter(
                txDao.selectRange(
                        filterOutOtherPayrollTransactions
                                ? IntervalCriteria.betweenIncludingLower(dateFrom, dateTo)
                                : IntervalCriteria.greaterOrEqualsThan(dateFrom),
                        account,
                        TransactionsDao.SortOrder.ASCENDING
                ), transactionsScopePredicate(payrollIds, dateTo, filterOutOtherPayrollTransactions));

        // The computed documents' transactions are fetched by ID regardless of date. The range
        // scan never yields a transaction whose document ID is in payrollIds, so concatenation
        // does not duplicate them.
        final Iterator<TransactionWrapper> payTransactions = payrollIds != null ?
                TransactionWrapperImpl.wrap(txDao.getByDocumentIds(payrollIds).iterator()) : Collections.emptyIterator();

        // Range results come first in ascending date order, followed by the document transactions.
        final Iterator<TransactionWrapper> txIterator = Iterators.concat(periodTxIterator, payTransactions);

        // Account, counteragent and department are checked only when departments is non-null;
        // otherwise both streams pass through as they are.
        return departments != null
                ? Iterators.filter(txIterator,
                input -> input.getAccount().equals(account)
                        && input.getCounteragent() != null
                        && departments.contains(input.getDepartment()))
                : txIterator;
    }

    static Predicate<TransactionWrapper> transactionsScopePredicate(@Nullable Collection<Guid> payrollIds,
            Date dateTo, boolean filterOutOtherPayrollTransactions) {
        return tx -> {
            final Guid documentId = tx.get().getDocumentId();

            // Worked cases: a non-payroll-type posting after dateTo fails all three branches and
            // is dropped. A PAYOUT of another document after dateTo is kept only when
            // filterOutOtherPayrollTransactions is false. A payroll-type posting with no document
            // is kept only before dateTo.
            if (tx.getDate().before(dateTo) && !DocumentType.PAYROLL.getTransactionTypes().contains(tx.getType())) {
                // Проводки в периоде, кроме проводок рассчитываемых документов (они добавляются отдельно)
                return documentId == null || payrollIds == null || !payrollIds.contains(documentId);
            } else if (documentId == null && DocumentType.PAYROLL.getTransactionTypes().contains(tx.getType())) {
                // Проводки выплат без документа выбираем только за период расчета
                return tx.getDate().before(dateTo);
            } else {
                // Проводки выплат других документов, если их не требуется отфильтровать
                return !filterOutOtherPayrollTransactions
                        && DocumentType.PAYROLL.getTransactionTypes().contains(tx.getType())
                        && (payrollIds == null || !payrollIds.contains(documentId));
            }
        };
    }
}
