/*
 * Static helpers for employee payroll records: assigning, editing and canceling penalty or bonus
 * transactions, adding and deleting attendance entries, checking and assigning the salary
 * department, installing payment strategies, and summing dish sales per waiter. The mutating
 * methods look up their services through RestoServiceLocator and take the operator and operation
 * time from TerminalSessionImpl, so they must run inside a session that supplies them. The salary
 * department is resolved from the employee's PaymentTable strategy on a date, through
 * getSalaryDepartmentForTransaction, and applied by processSalaryDepartmentChange, which
 * setPaymentStrategy runs before inserting a strategy. A penalty whose department changes is not
 * edited in place: it is canceled and added again.
 */
package resto.back.employees;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountRegisterRecord;
import resto.back.accounting.AccountingHelper;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.ModifiableAccountingTransactionPart;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.reports.BusinessDateSettings;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.replication.ServerInstance;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class EmployeeHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * processSalaryDepartmentChange appends a trailing "..." to its error body when the collected
     * payout list holds exactly this many transactions.
     */
    public static final int ERROR_MESSAGE_MAX_TRANSACTION_COUNT = 10;

    private EmployeeHelper() {
    }

    // Отмена списаний и начислений сотрудникам
    public static PenaltyOrBonusInfo cancelPenaltyOrBonusTransaction(Guid id, String comment, boolean createEvent) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        PenaltyOrBonusTransaction transaction = em.get(PenaltyOrBonusTransaction.class, id);
        // An unknown id raises a displayable error rather than returning null.
        if (transaction == null) {
            throw DisplayableException.error(RestoServerErrors.Employee_finance_transaction_is_not_found);
        }

        // This cancel record (operation date, current user, comment) is stored on the linked
        // schedule item, so the item keeps a record that its automatic penalty was canceled.
        OperationInfoCommented cancelOfPenalty = new OperationInfoCommented(TerminalSessionImpl.getOpDate(),
                TerminalSessionImpl.getUserSafe(),
                comment);
        EmployeeScheduleItem scheduleItem = transaction.getScheduleItem();
        if (scheduleItem != null) {
            PenaltyOrBonusType penaltyOrBonusType = transaction.getPenaltyOrBonusType();
            // Only miss penalties and early or late schedule penalties set a cancel field; any
            // other type leaves the item's fields as they were, but the item is still merged
            // below.
            if (penaltyOrBonusType instanceof MissPenalty) {
                scheduleItem.setMissPenaltyCancel(cancelOfPenalty);
            } else if (penaltyOrBonusType instanceof SchedulePenalty) {
                SchedulePenalty schedulePenalty = (SchedulePenalty) penaltyOrBonusType;
                if (schedulePenalty.getType() == SchedulePenaltyType.EARLY) {
                    scheduleItem.setEarlyPenaltyCancel(cancelOfPenalty);
                } else if (schedulePenalty.getType() == SchedulePenaltyType.LATE) {
                    scheduleItem.setLatePenaltyCancel(cancelOfPenalty);
                }
            }
            scheduleItem.merge();

        }
        // A second record built from the full session operation info is shared by the saved cancel
        // event and the fired notification.
        OperationInfoCommented operationInfoCommented = new OperationInfoCommented(
                TerminalSessionImpl.getOperationInfo(),
                comment);
        // The cancel event is saved before the transaction is deleted, and the returned info is
        // built from the deleted in-memory object, so callers still receive its sum, type and
        // counteragent.
        new PenaltyOrBonusCancelEvent(transaction, operationInfoCommented).save();
        transaction.delete();
        // updatePenaltyOrBonusTransaction passes false here, so moving a penalty between
        // departments fires only its own single update event.
        if (createEvent) {
            BackEvents.firePenaltyOrBonusCanceled(transaction, operationInfoCommented);
        }
        return new PenaltyOrBonusInfoExtended(transaction);
    }

    public static void deleteAttendanceEntry(Guid attendanceEntryId, boolean fireEvent) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        EmployeeAttendanceEntry attendanceEntry = em.get(
                EmployeeAttendanceEntry.class,
                attendanceEntryId);
        // A missing entry is ignored without error.
        if (attendanceEntry != null) {
            // Both the accounting period check and the salary closing check look only at the
            // entry's start date.
            em.assertDateInPeriod(attendanceEntry.getDateFrom());
            assertDateInSalaryClosingPeriod(attendanceEntry.getDateFrom());
            PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);
            // The payroll effects derived from the entry are undone while the entry still exists,
            // and only then is the entry deleted.
            calculationService.undoProcessAttendanceEntry(
                    attendanceEntry, TerminalSessionImpl.getOpDate(), true);
            attendanceEntry.delete();
            if (fireEvent) {
                BackEvents.fireAttendanceEntryDeleted(attendanceEntry);
            }
        }
    }

    public static void addAttendanceEntry(EmployeeAttendanceEntry attendanceEntry, boolean fireEvent) {
        PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Both ends of the interval must lie in the open accounting period, while the salary
        // closing check below uses only the start date.
        em.assertDateInPeriod(attendanceEntry.getDateFrom());
        em.assertDateInPeriod(attendanceEntry.getDateTo());
        assertDateInSalaryClosingPeriod(attendanceEntry.getDateFrom());
        // заполняем служебную информацию
        attendanceEntry.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        attendanceEntry.setCreated(TerminalSessionImpl.getOpDate());

        // The entry is saved before the payroll calculation processes it, the mirror of
        // deleteAttendanceEntry, which undoes processing before deleting.
        attendanceEntry.save();
        calculationService.processNewAttendanceEntry(attendanceEntry);
        if (fireEvent) {
            BackEvents.fireAttendanceEntryCreated(attendanceEntry);
        }
    }

    /**
     * Проверяет, что данная дата не попадает в недоступный для редактирования закрытый период.
     * Если дата не указана или раньше даты закрытия, проверяется разрешение
     * {@link Permission#CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD}.
     * @param date дата
     */
    public static void assertDateInSalaryClosingPeriod(@Nullable Date date) {
        SalarySettings salarySettings = RestoServiceLocator.get(SalarySettingsDao.class).getOrCreateSingleton();
        Date closingDate = salarySettings.getSalaryPeriodClosingDate();
        // Without a closing date nothing is restricted.
        if (closingDate == null) {
            return;
        }
        // The comparison is strict, so a date equal to the closing instant passes without the
        // permission; with a closing date of 1 March 00:00, 28 February needs the permission and 1
        // March 00:00 does not.
        if (date == null || date.before(closingDate)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD);
        }
    }

    public static boolean canProcessSalary(@NotNull PayrollCalculationInfo paymentStrategy) {
        // getSingleDepartmentOrNull yields null when the node has no single department, and the
        // overload below then returns true.
        final DepartmentEntity currentDepartment = ServerInstance.getCurrentUnsafe().getCurrentNode().getSingleDepartmentOrNull();
        return canProcessSalary(paymentStrategy, currentDepartment);
    }

    // Находится ли фиксированный отдел, в котором можно провести начисление части зарплаты,
    // в текущем подразделении
    public static boolean canProcessSalary(@NotNull PayrollCalculationInfo paymentStrategy, @Nullable DepartmentEntity currentDepartment) {
        DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();
        // Returns true when either side is unknown. For example, a strategy fixed to department A
        // is processable on a server in A or on a node with no single department, but not on a
        // server in B.
        return salaryDepartment == null || currentDepartment == null || salaryDepartment.equals(currentDepartment);
    }

    public static <T extends AccountingTransaction> Set<T> filterDeletableTransactions(@NotNull Set<T> transactions, EntityManager em) {
        // On a chain node every transaction passes the filter.
        boolean isChain = em.getSingleton(ServerInstance.class).getCurrentNode().isChainNode();
        // Elsewhere a transaction is kept only if it has no origin department or its origin equals
        // its current department; a new set is returned and the input is left as it was.
        return transactions.stream()
                .filter(t -> isChain
                || t.getOriginDepartment() == null
                || t.getOriginDepartment().equals(t.getDepartment()))
                .collect(Collectors.toSet());
    }

    // Проверяет, что данные изменения по зарплате сотрудника можно выполнять в данном отделе:
    //  * если отдел не указан, в сети проверку не выполняем, иначе сравниваем с отделом текущего сервера
    //  * если у сотрудника в это время не должно быть фиксированного отдела выплаты, то проверку выполнить нельзя
    //  * если у сотрудника фиксированный отдел выплат и он не совпадает с целевым отделом, ругаемся
    public static void assertEmployeeSalaryDepartment(@Nullable DepartmentEntity targetDepartment,
            @Nullable User employee, @NotNull Date dateTo) {
        // Without an employee there is nothing to check.
        if (employee == null) {
            return;
        }
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        // The strategy effective at dateTo decides whether a fixed salary department applies.
        PaymentStrategy paymentStrategy = PayrollCalculation.getPaymentSettings(paymentTable, employee, dateTo);
        if (paymentStrategy != null) {
            DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();
            // Rejects when a fixed department exists and either a given target differs from it, or
            // this is not a chain server and the server's own department differs. For example,
            // with fixed department A and a null target, a non-chain server in B rejects, while a
            // chain server accepts.
            if (salaryDepartment != null &&
                    (targetDepartment != null && !salaryDepartment.equals(targetDepartment) ||
                    !ServerInstance.isChain() && !salaryDepartment.equals(ServerInstance.getCurrent().getRmsDepartment()))) {
                // %tF and %<tT print the date and time of the same dateTo argument.
                LOG.warn.format("%s: rejecting salary operation in %s for employee %s having fixed salary department %s at date %tF %<tT",
                        ServerInstance.isChain() ? "Chain" : ServerInstance.getCurrent().getRmsDepartment().getDepartmentId(),
                        targetDepartment, employee, salaryDepartment, dateTo);
                throw DisplayableException.error(RestoServerErrors.Employee_has_different_salary_department,
                        employee.getName(),
                        employee.getCode(),
                        salaryDepartment.getName(),
                        salaryDepartment.getDepartmentId());
            }
        }
    }

    /**
     * Устанавливает salary-department в объекте исходя из настроек сотрудника на дату записи,
     * или в отдел самой записи, если иного не указано в настройках сотрудника.
     *
     * @param entry запись по зарплате сотрудника
     * @param <T> тип записи по зарплате сотрудника
     * @return переданный в функцию объект записи по зарплате сотрудника
     */
    public static <T extends EmployeeIntervalEntry> T restoreSalaryDepartment(T entry) {
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        return restoreSalaryDepartment(entry, paymentTable);
    }

    /**
     * Устанавливает salary-department в объекте исходя из настроек сотрудника на дату записи,
     * или в отдел самой записи, если иного не указано в настройках сотрудника.
     *
     * @param entry запись по зарплате сотрудника
     * @param paymentTable таблица с настройками зарплаты
     * @param <T> тип записи по зарплате сотрудника
     * @return переданный в функцию объект записи по зарплате сотрудника
     */
    public static <T extends EmployeeIntervalEntry> T restoreSalaryDepartment(T entry, PaymentTable paymentTable) {
        // The date is dateTo, falling back to dateFrom; when both are null, requireNonNull throws
        // NullPointerException carrying this message.
        Date date = Objects.requireNonNull(CollectionsUtil.firstNotNull(entry.getDateTo(), entry.getDateFrom()),
                String.format("Cannot restore salary department of %s with null dates", entry));
        PaymentStrategy paymentStrategy = PayrollCalculation.getPaymentSettings(paymentTable, entry.getEmployee(), date);
        // With no strategy, or a strategy without a fixed department, the entry falls back to its
        // own department, which undoes any earlier reassignment.
        if (paymentStrategy == null || paymentStrategy.getSalaryDepartment() == null) {
            entry.setSalaryDepartment(entry.getDepartment());
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Reverting salary department of entry %s.", entry));
            }
        } else {
            entry.setSalaryDepartment(paymentStrategy.getSalaryDepartment());
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Restoring salary department for entry %s: %s", entry, entry.getSalaryDepartment()));
            }
        }
        return entry;
    }

    @Nullable
    public static Role getEffectiveOrDefaultMainRole(@NotNull User employee, @NotNull Date date) {
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        return paymentTable.getEffectiveOrDefaultMainRole(employee, date);
    }

    public static PenaltyOrBonusInfo addPenaltyOrBonusTransaction(
            User user, DateInfo bizDate, PenaltyOrBonusType type, BigDecimal sum, String comment, DepartmentEntity department, boolean fireEvent) {
        // Penalties are always stored negative and bonuses positive, whatever sign the caller
        // passes: 50 as a penalty becomes -50, and -50 as a bonus becomes 50.
        BigDecimal penaltyOrBonusSum = type.isPenalty() ? sum.abs().negate() : sum.abs();

        if (fireEvent) {
            // The assignment notification is fired before anything is saved, and a false flag
            // suppresses it.
            BackEvents.firePenaltyOrBonusAssigned(null, penaltyOrBonusSum, user, comment, type);
        }

        final PenaltyOrBonusEvent event = new PenaltyOrBonusEvent(TerminalSessionImpl.getOpDate(), null, penaltyOrBonusSum, user, comment, type);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("saving %s", event));
        }
        // The event is saved first so that its id can be stored on the transaction.
        event.save();

        // Business day boundaries come from the department, or from the cafe when no department is
        // given; the transaction is dated at the start of that business day rather than at the
        // operation time.
        final BusinessDateSettings bizDateSettings = department != null ? department.getBusinessDateSettings() : CafeSetup.getCafe().getBusinessDateSettings();
        final Date startOfBizDate = bizDateSettings.getStartOfDay(bizDate);

        PenaltyOrBonusTransaction transaction =
                new PenaltyOrBonusTransaction(
                        startOfBizDate, user, penaltyOrBonusSum, type,
                        TerminalSessionImpl.getUserSafe(), null, event.getId());
        transaction.setComment(comment);
        transaction.setDepartment(department);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("saving %s", transaction));
        }
        transaction.save();


        return new PenaltyOrBonusInfoExtended(transaction);
    }

    @NotNull
    public static Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> updatePenaltyOrBonusTransactionByRecord(
            @NotNull PenaltyOrBonusTransaction transaction, @NotNull AccountRegisterRecord record, boolean fireEvent) {
        // Sum, department and comment are applied first without firing an event; if the department
        // changed, the returned transaction is a new one, and the record's remaining fields are
        // copied onto it.
        final Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> result =
                updatePenaltyOrBonusTransaction(transaction, record.getSum(), record.getDepartment(), record.getComment(), false);
        final PenaltyOrBonusTransaction resultTransaction = Objects.requireNonNull(result.getSecond());
        resultTransaction.setConception(record.getConception());
        resultTransaction.setNum(record.getNumber());
        resultTransaction.setDate(record.getDate());
        resultTransaction.setDateSecondary(record.getDateSecondary());
        // Надо поменять account в part, который не активный
        final ModifiableAccountingTransactionPart toPart = resultTransaction.getPart(!record.isToFlag()).getModifiable();
        toPart.setAccount(record.getAccount());
        resultTransaction.setPart(!record.isToFlag(), toPart);
        // A single update event is fired after all the record fields are copied.
        if (fireEvent) {
            BackEvents.firePenaltyOrBonusUpdated(resultTransaction);
        }

        return result;
    }

    public static void setPaymentStrategy(@NotNull PaymentStrategy strategy) {
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        PayrollCalculation payrollCalculation = RestoServiceLocator.get(PayrollCalculation.class);

        Date dateFrom = strategy.getDateFrom();

        User user = strategy.getEmployee();

        Date periodStartDate = CafeSetup.getCafe().getPeriodStartDate();

        // A missing start date defaults to the cafe period start; a given one is truncated to
        // local midnight through LocalDate.
        if (dateFrom == null) {
            dateFrom = periodStartDate;
        } else {
            dateFrom = new LocalDate(dateFrom).toDate();
        }

        PaymentStrategy prevStrategy = paymentTable.getByDate(user, dateFrom);

        // Если прежняя или новая пайментстратегия вида Оклад и у них нет позиций спецификации,
        // то назначаем с 1 числа месяца даты начала
        if (((prevStrategy != null && prevStrategy.getScheduleType() == RoleScheduleType.STEADY_SALARY) || strategy.getScheduleType() == RoleScheduleType.STEADY_SALARY)
                && (prevStrategy == null || prevStrategy.getSpecification().getItems().isEmpty()) && strategy.getSpecification().getItems().isEmpty()) {
            // For example, a salaried strategy starting 17 May without specification items is
            // moved to 1 May 00:00.
            dateFrom = DateUtils.toStartOfTheDay(new LocalDate(dateFrom).withDayOfMonth(1).toDate());
        }

        // Validation runs after the start date has been adjusted, so it checks the date that is
        // actually stored.
        UserValidator.checkPaymentSetting(dateFrom);

        strategy.setDateFrom(dateFrom);

        if (strategy.getDateTo() == null) {
            // An open-ended strategy is stored with MAX_DATE as its end.
            strategy.setDateTo(DateUtils.MAX_DATE);
        }

        // Penalties in the strategy's range are cleaned before the new strategy is applied.
        payrollCalculation.cleanPenalties(user, strategy.getDateFrom(), strategy.getDateTo());

        // This may throw when payouts block a department change; insertItemOver is then never
        // reached.
        processSalaryDepartmentChange(strategy);
        paymentTable.insertItemOver(strategy);
    }

    @Nullable
    public static DepartmentEntity findSalaryDepartmentForTransaction(
            @NotNull PaymentTable paymentTable, @NotNull AccountingTransaction transaction) {
        User employee;
        // Only credit order transactions and counteragent payroll transactions yield an employee;
        // every other type keeps its current department.
        switch (transaction.getType()) {
            case CREDIT:
                // Для продажи в счет в зависимости от контрагента пытаемся поместить ее в соответствующий отдел
                if (transaction instanceof CreditOrderTransaction) {
                    employee = ((CreditOrderTransaction) transaction).getCounteragent();
                } else {
                    // В обычных транзакциях продажи в счет оставляем как есть
                    return transaction.getDepartment();
                }
                break;
            case EMPLOYEE_PAYMENT:
            case BONUS:
            case PENALTY:
            case INCENTIVE_PAYMENT:
                if (transaction instanceof CounteragentTransaction) {
                    employee = ((CounteragentTransaction) transaction).getCounteragent();
                } else {
                    LOG.warn.format("Unexpected transaction class %s for type %s: %s",
                            transaction.getClass().getSimpleName(), transaction.getType(), transaction);
                    // An unexpected class leaves the employee null, so the method falls back to
                    // the transaction's own department below.
                    employee = null;
                }
                break;
            default:
                return transaction.getDepartment();
        }

        if (employee == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Cannot find salary department for transaction of type %s without counteragent: %s",
                        transaction.getType(), transaction));
            }
            return transaction.getDepartment();
        }

        // The strategy effective on the transaction's own date decides its department.
        final PaymentStrategy paymentStrategy = paymentTable.getByDate(employee, transaction.getDate());
        return getSalaryDepartmentForTransaction(paymentStrategy, transaction);
    }

    @Nullable
    public static DepartmentEntity getSalaryDepartmentForTransaction(@Nullable PaymentStrategy paymentStrategy,
                                                                     @NotNull AccountingTransaction transaction) {
        // There are three outcomes. No strategy keeps the current department. A strategy with a
        // fixed department moves the transaction there unless its allowed departments exclude it.
        // A strategy without a fixed department returns the origin department if set, otherwise
        // the current one, which undoes an earlier move.
        if (paymentStrategy != null) {
            DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();
            if (salaryDepartment != null) {
                Set<DepartmentEntity> allowedDepartments = transaction.getAllowedDepartments();
                // A null allowed set means the transaction is not restricted.
                if (allowedDepartments != null && !allowedDepartments.contains(salaryDepartment)) {
                    LOG.warn.format("Cannot move transaction %s to department %s, it restricted to: %s",
                            transaction, salaryDepartment, allowedDepartments);
                    return CollectionsUtil.firstNotNull(transaction.getOriginDepartment(), transaction.getDepartment());
                }

                return salaryDepartment;
            } else {
                return CollectionsUtil.firstNotNull(transaction.getOriginDepartment(), transaction.getDepartment());
            }
        } else {
            return transaction.getDepartment();
        }
    }

    public static void processSalaryDepartmentChange(@NotNull PaymentStrategy paymentStrategy) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // Cash operations on this employee liabilities account count as payouts that can block a
        // department change.
        Account employeesAccount = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();

        DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();

        // Insertion order keeps the moves in the ascending date order of the query.
        Map<AccountingTransaction, DepartmentEntity> transactionsToMove = new LinkedHashMap<>();

        // Выплаты сотруднику из отделов, отличных от отдела выплаты зарплаты
        Collection<AccountingTransaction> payouts = new LinkedHashSet<>();
        // Sorting by name removes duplicate departments and gives a stable order for the message.
        Collection<DepartmentEntity> payoutDepartments = new TreeSet<>(LocalizableNamePersistedEntity.ORDERING_BY_NAME);

        // Reads the employee's transactions over the strategy's date range, lower bound included,
        // in ascending order.
        Iterator<? extends TransactionWrapper> iterator = transactionsDao.selectRange(IntervalCriteria.betweenIncludingLower(
                paymentStrategy.getDateFrom(), paymentStrategy.getDateTo()), paymentStrategy.getEmployee(), TransactionsDao.SortOrder.ASCENDING);
        while (iterator.hasNext()) {
            TransactionWrapper transactionWrapper = iterator.next();
            AccountingTransaction transaction = transactionWrapper.get();
            DepartmentEntity transactionDepartment = transaction.getDepartment();
            // Transactions without a department are skipped and never moved.
            if (transactionDepartment == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Ignoring Chain transaction: %s", transaction));
                }
                continue;
            }
            // The target is computed for every transaction, but it is used only for the payroll
            // types below.
            DepartmentEntity transactionNewSalaryDepartment = getSalaryDepartmentForTransaction(paymentStrategy, transaction);

            switch (transaction.getType()) {
                case CREDIT:
                case EMPLOYEE_PAYMENT:
                case BONUS:
                case PENALTY:
                case INCENTIVE_PAYMENT:
                    // Of these types, only credit order and counteragent transactions are queued,
                    // each with the department it should move to.
                    if (transaction instanceof CreditOrderTransaction || transaction instanceof CounteragentTransaction) {
                        transactionsToMove.put(transaction, transactionNewSalaryDepartment);
                    }
                    break;
                case PAYIN:
                case PAYOUT:
                case ADVANCE:
                    // A payout on the employee account is collected only when a fixed salary
                    // department is set and the payout's wrapper department differs from it.
                    if (employeesAccount.equals(transactionWrapper.getAccount()) && salaryDepartment != null && !salaryDepartment.equals(transactionWrapper.getDepartment())) {
                        payouts.add(transaction);
                        payoutDepartments.add(transaction.getDepartment());
                    }
                    break;
            }
        }

        if (!payouts.isEmpty()) {
            if (salaryDepartment == null) {
                throw new IllegalStateException(String.format("No payout can prevent employee to disable salary department setting. Employee: %s, PaymentStrategy: %s, transactions:%n%s",
                        paymentStrategy.getEmployee(), paymentStrategy, Joiner.on(System.lineSeparator()).join(payouts)));
            }

            // Departments are listed as "Name (id)" and joined with commas.
            String payoutDepartmentsString = payoutDepartments.stream()
                    .map(department -> MessageFormat.format("{0} ({1})", department.getName(), department.getDepartmentId()))
                    .collect(Collectors.joining(", "));

            // Each blocking payout gets its own line giving department, cash order number, date,
            // type and sum.
            String payoutsString = payouts.stream()
                    .map(transaction -> LocalizationUtil.getMessage(
                            RestoServerErrors.Employee_cannot_change_salary_department_has_payouts_transaction,
                            transaction.getDepartment() == null ? "" : transaction.getDepartment().getName(),
                            transaction.getDepartment() == null ? "" : transaction.getDepartment().getDepartmentId(),
                            transaction.getCashOrderNumber(),
                            DateUtils.DATE_FORMAT.format(transaction.getDate()),
                            LocalizationUtil.getEnumName(transaction.getType()),
                            transaction.getSum()))
                    .collect(Collectors.joining("\n"));

            String body = LocalizationUtil.getMessage(RestoServerErrors.Employee_cannot_change_salary_department_has_payouts_text,
                    paymentStrategy.getEmployee().getName(), paymentStrategy.getEmployee().getCode(), salaryDepartment.getName(), salaryDepartment.getDepartmentId(), DateUtils.DATE_FORMAT.format(paymentStrategy.getDateFrom()), payoutDepartmentsString) +
                    "\n" + payoutsString + (payouts.size() == ERROR_MESSAGE_MAX_TRANSACTION_COUNT ? "\n..." : "");

            // The check fails before any transaction is moved, so this method either performs all
            // the queued moves or none.
            throw DisplayableException
                    .message(RestoServerErrors.Employee_cannot_change_salary_department_has_payouts_title)
                    .messageBody(body)
                    .cause(null);
        }

        for (Map.Entry<AccountingTransaction, DepartmentEntity> entry : transactionsToMove.entrySet()) {
            // A moved transaction is merged only when moveTransactionToDepartment reports a
            // change.
            if (AccountingHelper.moveTransactionToDepartment(entry.getKey(), entry.getValue(), true)) {
                em.mergeSaveOrUpdate(entry.getKey());
            }
        }
    }

    @NotNull
    public static Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> updatePenaltyOrBonusTransaction(
            @NotNull PenaltyOrBonusTransaction transaction, BigDecimal sum, DepartmentEntity department, String comment, boolean fireEvent) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The sign is normalized by the transaction's own type, as in
        // addPenaltyOrBonusTransaction.
        final BigDecimal penaltyOrBonusSum = transaction.getPenaltyOrBonusType().isPenalty() ? sum.abs().negate() : sum.abs();
        final EmployeeScheduleItem scheduleItem = transaction.getScheduleItem();
        final DepartmentEntity oldDepartment = transaction.getDepartment();

        final PenaltyOrBonusInfo resultInfo;
        final PenaltyOrBonusTransaction resultTransaction;

        // A department change is done as a silent cancel with an empty comment, then a silent add
        // on the transaction's date; the new transaction is reloaded by id, so the returned one
        // differs from the argument.
        if (!Objects.equals(department, oldDepartment)) {
            cancelPenaltyOrBonusTransaction(transaction.getId(), "", false);
            resultInfo = addPenaltyOrBonusTransaction(transaction.getCounteragent(), new DateInfo(transaction.getDate()),
                    transaction.getPenaltyOrBonusType(), penaltyOrBonusSum, comment, department, false);
            resultTransaction = em.getStrict(PenaltyOrBonusTransaction.class, resultInfo.getTransactionId());
        } else {

            // With the same department, the transaction is edited in place.
            transaction.setSum(penaltyOrBonusSum);
            transaction.setComment(comment);
            // A linked schedule item records the raw sum, not the sign-normalized one, as an
            // override for this penalty type, creating the override and linking its id when none
            // exists.
            if (scheduleItem != null) {
                PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
                if (penaltyOverride == null) {
                    penaltyOverride = new PenaltyOverride(Guid.next());
                    penaltyOverride.setScheduleItemId(scheduleItem.getId());
                    penaltyOverride.addOverride(transaction.getPenaltyOrBonusType(), sum);
                    penaltyOverride.save();
                    scheduleItem.updating();
                    scheduleItem.setPenaltyOverrideId(penaltyOverride.getId());
                    scheduleItem.mergeSaveOrUpdate();
                } else {
                    penaltyOverride.updating();
                    penaltyOverride.addOverride(transaction.getPenaltyOrBonusType(), sum);
                    penaltyOverride.mergeSaveOrUpdate();
                }
            }
            resultTransaction = transaction;
            resultInfo = new PenaltyOrBonusInfoExtended(transaction);
        }

        // At most one update event is fired, whichever branch ran.
        if (fireEvent) {
            BackEvents.firePenaltyOrBonusUpdated(resultTransaction);
        }

        return new Pair<>(resultInfo, resultTransaction);
    }

    public static Map<Guid, BigDecimal> calcDishSales(@NotNull IntervalCriteria<Date> intervalCriteria,
                                                      @NotNull Collection<User> users,
                                                      @Nullable DepartmentEntity department) {
        List<?> resultList =
                PropertyUtil.split1(users, usersPart -> {
                    // Counts undeleted sales in the interval by the given waiters with a positive
                    // discounted sum; an order whose storned flag is null counts as not storned.
                    Criteria criteria = HibernateSession.get().createCriteria(ItemSaleEvent.class)
                            .add(ItemSaleEvent.DATE.satisfies(intervalCriteria))
                            .add(ItemSaleEvent.WAITER.isIn(usersPart))
                            .add(ItemSaleEvent.CRITERION_NOT_DELETED)
                            .add(ItemSaleEvent.DISH_DISCOUNT_SUM.greaterThan(BigDecimal.ZERO))
                                    //Не считать проданными блюда, которые "сторнированы"
                            .createAlias(ItemSaleEvent.ORDER.getName(), "ope")
                            .add(Restrictions.or(Restrictions.isNull("ope." + OrderPaymentEvent.STORNED.getName()),
                                    Restrictions.eq("ope." + OrderPaymentEvent.STORNED.getName(), false)));

                    // A null department counts sales in all departments.
                    if (department != null) {
                        criteria.add(ItemSaleEvent.DEPARTMENT.isEqualTo(department));
                    }

                    // Groups by waiter and sums the discounted amount, so each row is [User,
                    // BigDecimal], the shape createUserSumMap expects.
                    ProjectionList projection = Projections.projectionList()
                            .add(ItemSaleEvent.WAITER.groupBy())
                            .add(ItemSaleEvent.DISH_DISCOUNT_SUM.sum());
                    criteria.setProjection(projection);

                    return criteria.list();
                });
        return createUserSumMap(resultList);
    }

    public static Map<Guid, BigDecimal> createUserSumMap(List<?> resultList) {
        // Rows are keyed by user id, so a waiter with no matching sales is absent from the map
        // rather than mapped to zero.
        Map<Guid, BigDecimal> result = new HashMap<>(resultList.size());
        for (Object o : resultList) {
            Object[] row = (Object[]) o;
            User user = (User) row[0];
            BigDecimal sum = (BigDecimal) row[1];
            result.put(user.getId(), sum);
        }
        return result;
    }
}
