/*
 * Computes employee payroll by handing each role's payment settings to one of three strategies
 * keyed by schedule type: by time, by session or steady salary. A recomputation deletes the
 * closed-session payments in the period and expands the employee's payment settings into
 * calculation infos. It then merges back-to-back steady-salary infos, lets every strategy clean up
 * its clipped period, and only then lets each one recalculate, recording it in the shared context.
 * Attendance and shift events widen the affected entry to whole days and recompute those days,
 * while static helpers select a shift's attendance entries, filter them by role, delete linked
 * transactions and find the calculation info that applies to an entry. After initialize, changes
 * reported by the payment table also trigger a recomputation.
 */
package resto.back.employees.payroll;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Interval;

import resto.RestoException;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.PenaltyOverride;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.strategy.PayrollStrategy;
import resto.back.employees.payroll.strategy.PayrollStrategyRecomputationContext;
import resto.back.employees.payroll.strategy.SalaryStrategy;
import resto.back.employees.payroll.strategy.SessionStrategy;
import resto.back.employees.payroll.strategy.TimeStrategy;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.index.DateIntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Расчёт отработанного времени и его соотнесение со сменами, а также начисление зарплаты.
 */
public class PayrollCalculation implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Filled once in the constructor with three entries; any other schedule type has no strategy
     * here, and resolveStrategy fails for it.
     */
    @NotNull
    private final Map<RoleScheduleType, PayrollStrategy> strategies = new EnumMap<>(RoleScheduleType.class);
    /**
     * The payment table and the DAOs below are the same instances handed to every strategy, so
     * reads and deletions here and in the strategies act on shared data.
     */
    private final PaymentTable paymentTable;
    private final EmployeeScheduleItemDao scheduleItemDao;
    private final EmployeeAttendanceEntriesDao attendanceEntriesDao;
    private final TransactionsDao transactionsDao;
    private final EntityManager em;

    /**
     * Основной конструктор.
     *
     * @param paymentTable грейды
     * @param scheduleItemDao дао ScheduleItem
     * @param attendanceEntriesDao дао AttendanceEntry
     * @param transactionsDao дао Transaction
     * @param entityManager менеджер сущностей
     * @param salarySettingsDao дао настроек оклада
     */
    public PayrollCalculation(PaymentTable paymentTable,
                              EmployeeScheduleItemDao scheduleItemDao,
                              EmployeeAttendanceEntriesDao attendanceEntriesDao,
                              TransactionsDao transactionsDao,
                              EntityManager entityManager,
                              SalarySettingsDao salarySettingsDao) {
        this.paymentTable = paymentTable;
        this.scheduleItemDao = scheduleItemDao;
        this.attendanceEntriesDao = attendanceEntriesDao;
        this.transactionsDao = transactionsDao;
        this.em = entityManager;

        TimeStrategy timeStrategy = new TimeStrategy(paymentTable, scheduleItemDao, attendanceEntriesDao, transactionsDao, entityManager);
        SessionStrategy sessionStrategy = new SessionStrategy(paymentTable, scheduleItemDao, attendanceEntriesDao, transactionsDao, entityManager);
        // The salary strategy is given the very session strategy instance that is registered under
        // BYSESSION, not a separate copy.
        SalaryStrategy salaryStrategy = new SalaryStrategy(paymentTable, scheduleItemDao, attendanceEntriesDao, transactionsDao, entityManager, salarySettingsDao, sessionStrategy);

        this.strategies.put(RoleScheduleType.BYTIME, timeStrategy);
        this.strategies.put(RoleScheduleType.BYSESSION, sessionStrategy);
        this.strategies.put(RoleScheduleType.STEADY_SALARY, salaryStrategy);
    }

    @Override
    public void initialize() {
        // Registers a callback on the payment table that recomputes the given employee over the
        // reported dates with a fresh context; the strategy argument of the callback is ignored.
        this.paymentTable.add((employee, dateFrom, dateTo, strategy) -> PayrollCalculation.this.recomputeAll(employee, dateFrom, dateTo));
    }

    @NotNull
    public PayrollStrategy resolveStrategy(@NotNull RoleScheduleType scheduleType) {
        // Throws NullPointerException when no strategy is registered for the schedule type, so
        // callers never receive null from here.
        return Objects.requireNonNull(strategies.get(scheduleType));
    }

    /**
     * Возвращает всех сотрудников, которые могут принадлежать расчётам.
     */
    public Set<User> getAllPaidEmployees() {
        // Unites employees from attendance entries, shift items and the payment table; the HashSet
        // drops an employee found in several sources, so each is recomputed once.
        Set<User> users = new HashSet<>();
        users.addAll(attendanceEntriesDao.getEmployees());
        users.addAll(scheduleItemDao.getEmployees());
        users.addAll(paymentTable.getAllKeys());
        return users;
    }

    /**
     * Пересчитывает все расчёты всех пользователей, когда-либо относившихся к расчётам
     * @param dateFrom начало периода
     * @param dateTo конец периода
     */
    public void recomputeAll(Date dateFrom, Date dateTo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("recomputeAll from %s to %s", dateFrom, dateTo));
        }

        Set<User> users = this.getAllPaidEmployees();
        for (User employee : users) {
            // Each employee gets a separate fresh recomputation context through the overload
            // below.
            this.recomputeAll(employee, dateFrom, dateTo);
        }
    }

    /**
     * Пересчитывает все расчёты сотрудника user за период [dateFrom, dateTo] с новым контекстом пересчёта.
     */
    public void recomputeAll(User user, Date dateFrom, Date dateTo) {
        final PayrollStrategyRecomputationContext context = new PayrollStrategyRecomputationContext();
        recomputeAll(context, user, dateFrom, dateTo);
    }

    /**
     * Пересчитывает все расчёты сотрудника user за период [dateFrom, dateTo].
     * Сначала все стратегии очищают данные своих периодов, затем выполняют пересчёт.
     * В context кладём все обработанные стратегии вместе с их настройками расчёта.
     */
    public void recomputeAll(@NotNull PayrollStrategyRecomputationContext context, User user, Date dateFrom, Date dateTo) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("recomputeAll(%s, %s, %s)", user, dateFrom, dateTo));
        }
        // удаляем транзакции по закрытым сессиям, попавшие в период [dateFrom, dateTo]
        deleteOldTransactions(user, dateFrom, dateTo);
        // One payment strategy can expand into several calculation infos, so the list is flattened
        // before merging.
        List<PayrollCalculationInfo> paymentSettingList = this.paymentTable.getAllByIntersection(user, dateFrom, dateTo).stream()
                .flatMap(ps -> PayrollCalculationInfoImpl.extractFrom(ps).stream())
                .collect(Collectors.toList());
        // Adjacent steady-salary infos with equal settings become one info, so the salary strategy
        // recalculates a continuous stretch once rather than piece by piece.
        paymentSettingList = mergeSalaryCalculationInfos(paymentSettingList);

        // Infos with no schedule type are dropped. Collectors.toMap throws IllegalStateException
        // if two infos in the list are equal as keys.
        Map<PayrollCalculationInfo, PayrollStrategy> payrollStrategiesMap = paymentSettingList.stream()
                .filter(ps -> ps.getScheduleType() != null)
                .collect(Collectors.toMap(ps -> ps,
                        ps -> {
                            RoleScheduleType scheduleType = ps.getScheduleType();
                            return resolveStrategy(scheduleType);
                        }));

        // The first pass cleans up for every info before any recalculation starts, so no cleanup
        // runs after a strategy has already written its results for overlapping dates.
        for (Map.Entry<PayrollCalculationInfo, PayrollStrategy> entry : payrollStrategiesMap.entrySet()) {

            if (entry.getValue() == null) {
                continue;
            }

            // Clips the work to where the requested period and the info overlap. Example: period
            // Mar 1–31 and info Mar 10–Apr 5 give recalcFrom Mar 10 and recalcTo Mar 31.
            Date recalcFrom = DateUtils.max(dateFrom, entry.getKey().getDateFrom());
            Date recalcTo = DateUtils.min(dateTo, entry.getKey().getDateTo());
            entry.getValue().cleanupBeforeRecalculation(user, recalcFrom, recalcTo, entry.getKey());
        }

        for (Map.Entry<PayrollCalculationInfo, PayrollStrategy> entry : payrollStrategiesMap.entrySet()) {

            if (entry.getValue() == null) {
                continue;
            }

            Date recalcFrom = DateUtils.max(dateFrom, entry.getKey().getDateFrom());
            Date recalcTo = DateUtils.min(dateTo, entry.getKey().getDateTo());

            // Uses the same clipped bounds as the cleanup pass, so each strategy recalculates
            // exactly the range it cleared.
            entry.getValue().recalculate(context, user, recalcFrom, recalcTo, entry.getKey());

            // Recorded only after the recalculation returns, so the context lists the strategies
            // already handled in this run together with their settings.
            context.addProcessedStrategy(new Pair(entry.getValue(), entry.getKey()));
        }
    }

    /**
     * Removes PersonalSessionClosedPayment transactions found for the period, but keeps any whose
     * attendance entry or shift starts before dateFrom or after dateTo. Example: a payment inside
     * the period whose attendance began the evening before dateFrom survives.
     */
    private void deleteOldTransactions(User user, Date dateFrom, Date dateTo) {
        List<PersonalSessionClosedPayment> paymentsToDelete = transactionsDao.searchTransactions(PersonalSessionClosedPayment.class,
                user, dateFrom, dateTo);
        // Не удаляем транзакции, чьи интервал посещения или смена начинаются вне периода
        paymentsToDelete.removeIf(payment -> isEmployeeIntervalEntryOutOfPeriod(payment.getAttendanceEntry(), dateFrom, dateTo)
                || isEmployeeIntervalEntryOutOfPeriod(payment.getScheduleItem(), dateFrom, dateTo));
        transactionsDao.deleteAll(paymentsToDelete);
    }

    @NotNull
    private static List<PayrollCalculationInfo> mergeSalaryCalculationInfos(@NotNull List<PayrollCalculationInfo> infos) {
        final List<PayrollCalculationInfo> result = new ArrayList<>(infos.size());
        // A LinkedList because the loop below repeatedly removes the head and removes through the
        // iterator.
        final List<PayrollCalculationInfo> sortedSalaryInfos = new LinkedList<>();

        for (PayrollCalculationInfo info : infos) {
            if (info == null) {
                continue;
            }

            if (RoleScheduleType.STEADY_SALARY == info.getScheduleType()) {
                sortedSalaryInfos.add(info);
            } else {
                result.add(info);
            }
        }

        sortedSalaryInfos.sort(Comparator.comparing(PayrollCalculationInfo::getDateFrom));
        while (!sortedSalaryInfos.isEmpty()) {
            PayrollCalculationInfo first = sortedSalaryInfos.remove(0);
            Date dateTo = first.getDateTo();

            boolean isFirstOnly = true;
            for (Iterator<PayrollCalculationInfo> iter = sortedSalaryInfos.iterator(); iter.hasNext(); ) {
                PayrollCalculationInfo next = iter.next();

                // Infos whose settings differ apart from dates are skipped without ending the
                // scan, so a run can continue past an unrelated info lying between its parts.
                if (!PayrollCalculationInfo.equalsIgnoringDates(first, next)) {
                    continue;
                }

                // The scan of this run stops at the first matching info that does not start
                // exactly where the run ends; later matches are left to become a run of their own.
                if (!DateUtils.areEqual(dateTo, next.getDateFrom())) break;

                // The run's end moves to this info's end, so the next matching info must start
                // there to join.
                dateTo = next.getDateTo();
                iter.remove();

                isFirstOnly = false;
            }

            if (isFirstOnly) {
                result.add(first);
            } else {
                // The merged info copies every setting of the first info and only replaces the end
                // date with the run's final end.
                result.add(new PayrollCalculationInfoImpl(first.getPaymentPerHour(), first.getSteadySalary(),
                        first.getSalaryDepartment(), first.getEmployee(), first.getRole(),
                        first.getScheduleType(), first.getDateFrom(), dateTo));
            }
        }

        // Both kinds of info are put back into one list ordered by start date.
        result.sort(Comparator.comparing(PayrollCalculationInfo::getDateFrom));

        return result;
    }

    /**
     * True only for a non-null entry that starts before dateFrom or after dateTo; the entry's end
     * date is not checked, and a null entry never counts as out of the period.
     */
    private boolean isEmployeeIntervalEntryOutOfPeriod(@Nullable EmployeeIntervalEntry employeeIntervalEntry, Date dateFrom, Date dateTo) {
        return employeeIntervalEntry != null && (
                employeeIntervalEntry.getDateFrom().before(dateFrom) ||
                        employeeIntervalEntry.getDateFrom().after(dateTo)
        );
    }

    /**
     * Собирает отработанные интервалы сотрудника за период на текущий момент.
     *
     * @param employee сотрудник, чьи интервалы собираются
     * @param dateFrom начало периода
     * @param dateTo   конец периода
     * @return коллекция отработанных интервалов
     */
    public Collection<DateInterval> collectWorkedIntervals(User employee, DepartmentEntity department, Date dateFrom, Date dateTo) {
        // берем все расчеты сотрудника за период
        Collection<PaymentStrategy> paymentSettingList = paymentTable.getAllByIntersection(employee, dateFrom, dateTo);

        // Taken once, so every strategy measures "so far" against the same instant.
        Date now = new Date();
        List<DateInterval> result = new ArrayList<>();

        for (PaymentStrategy paymentSettings : paymentSettingList) {
            // определяем границы времени для расчета
            Date findFrom = DateUtils.max(dateFrom, paymentSettings.getDateFrom());
            Date findTo = DateUtils.min(dateTo, paymentSettings.getDateTo());

            RoleScheduleType scheduleType = paymentSettings.getScheduleType();
            if (scheduleType == null) {
                continue;
            }

            PayrollStrategy strategy = resolveStrategy(scheduleType);
            Collection<DateInterval> workedIntervals = strategy.calculateWorkedIntervalsForNow(
                    employee, department, findFrom, findTo, now);

            result.addAll(workedIntervals);
        }

        return result;
    }

    /**
     * Очистка всех штрафов сотрудника employee на интервале dateFrom-dateTo
     *
     * @param employee сотрудник
     * @param dateFrom от какой даты штрафы
     * @param dateTo   до какой даты штрафы
     */
    public void cleanPenalties(User employee, @NotNull Date dateFrom, @NotNull Date dateTo) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("cleanPenalties(%s, %s, %s)", employee, dateFrom, dateTo));
        }
        // берем все расчеты сотрудника за период
        Collection<PaymentStrategy> paymentSettingList = paymentTable.getAllByIntersection(employee, dateFrom, dateTo);

        for (PaymentStrategy paymentSettings : paymentSettingList) {
            // определяем границы времени для расчета
            Date cleanFrom = DateUtils.max(dateFrom, paymentSettings.getDateFrom());
            Date cleanTo = DateUtils.min(dateTo, paymentSettings.getDateTo());

            RoleScheduleType scheduleType = paymentSettings.getScheduleType();
            if (scheduleType == null) {
                continue;
            }

            PayrollStrategy strategy = resolveStrategy(scheduleType);
            strategy.cleanPenalties(employee, cleanFrom, cleanTo);
        }
    }

    /**
     * Обработка события создания/обновления отработанного интервала.
     *
     * @param attendanceEntry созданный/обновлённый интервал
     */
    public void processNewAttendanceEntry(EmployeeAttendanceEntry attendanceEntry) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processNewAttendanceEntry(%s)", attendanceEntry));
        }

        // Unconfirmed entries cause no recalculation at all.
        if (!attendanceEntry.isConfirmed()) {
            return;
        }

        // Widens the entry to whole days. Example: an entry from 22:00 on Mar 3 to 06:00 on Mar 4
        // recomputes from the start of Mar 3 to the end of Mar 4.
        Date dateFrom = DateUtils.toStartOfTheDay(attendanceEntry.getDateFrom());
        Date dateTo = DateUtils.toEndOfTheDay(attendanceEntry.getDateTo());
        recomputeAll(attendanceEntry.getEmployee(), dateFrom, dateTo);
    }

    /**
     * Отменяет обработку закрытого интервала посещения и пересчитывает расчёты за его дни.
     */
    public void undoProcessAttendanceEntry(@NotNull EmployeeAttendanceEntry attendanceEntry, @NotNull Date now, boolean clearPenaltyOverrides) {
        // Only closed entries are undone; for an open one nothing, including the recomputation,
        // happens.
        if (!attendanceEntry.isClosed()) {
            return;
        }

        // If no settings apply to the entry, the strategy undo is skipped but the days are still
        // recomputed below.
        PayrollCalculationInfo paymentSettings = getPaymentSettings(paymentTable, attendanceEntry);
        if (paymentSettings != null) {
            RoleScheduleType scheduleType = paymentSettings.getScheduleType();
            if (scheduleType != null) {
                PayrollStrategy strategy = resolveStrategy(scheduleType);
                strategy.undoProcess(attendanceEntry, paymentSettings, now, clearPenaltyOverrides);
            }
        }

        Date dateFrom = DateUtils.toStartOfTheDay(attendanceEntry.getDateFrom());
        Date dateTo = DateUtils.toEndOfTheDay(attendanceEntry.getDateTo());
        // The context is built from the entry being undone, so the strategies that recompute these
        // days receive that entry.
        recomputeAll(new PayrollStrategyRecomputationContext(attendanceEntry), attendanceEntry.getEmployee(), dateFrom, dateTo);
    }

    /**
     * Обработка события создания/обновления смены посещения.
     *
     * @param scheduleItem созданная/обновлённая смена
     */
    @NotNull
    public Collection<EmployeeAttendanceEntry> processUpdatedScheduleItem(EmployeeScheduleItem scheduleItem,
                                                                          Date now,
                                                                          boolean clearPenaltyOverrides) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("processUpdatedScheduleItem(%s, %s)", scheduleItem, now));
        }

        // Settings are found from the shift's end date and effective role; a shift without
        // settings, or whose settings lack a schedule type, yields an empty result and nothing is
        // processed.
        PayrollCalculationInfo paymentSettings = getPaymentSettings(paymentTable, scheduleItem);
        if (paymentSettings == null) {
            return Collections.emptyList();
        }

        RoleScheduleType scheduleType = paymentSettings.getScheduleType();
        PayrollStrategy strategy = null;
        if (scheduleType != null) {
            strategy = resolveStrategy(scheduleType);
        }
        if (strategy == null) {
            return Collections.emptyList();
        }

        // The strategy receives both the confirmed entries that intersect the shift in its
        // department and the subset whose effective role matches the shift.
        Collection<EmployeeAttendanceEntry> allAttendances = selectAllAttendancesFor(scheduleItem);
        Collection<EmployeeAttendanceEntry> filteredAttendances = filterAttendances(scheduleItem, allAttendances);
        return strategy.process(scheduleItem, allAttendances, filteredAttendances, paymentSettings, now, clearPenaltyOverrides);
    }

    /**
     * Вызывается при удалении смены посещения.
     *
     * @param scheduleItem удаляемая смена
     */
    public void deleteScheduleItem(EmployeeScheduleItem scheduleItem) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("deleteScheduleItem(%s)", scheduleItem));
        }

        // The shift's penalty override is deleted first, together with the shift.
        final PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
        if (penaltyOverride != null) {
            penaltyOverride.delete();
        }

        PayrollCalculationInfo paymentSetting = getPaymentSettings(paymentTable, scheduleItem);
        // With no settings found, byTime stays true, so attendance-linked transactions are deleted
        // unless settings exist and use a different schedule type.
        boolean byTime = true;
        if (paymentSetting != null) {
            byTime = paymentSetting.getScheduleType() == RoleScheduleType.BYTIME;
        }

        deleteTransactionsOf(scheduleItem, byTime, transactionsDao, attendanceEntriesDao);

        // The shift itself is deleted only after its transactions are gone.
        scheduleItem.delete();
    }

    // -------------------------------------------------
    // Вспомогательные методы для работы с транзакциями
    // -------------------------------------------------

    /**
     * Возвращает список всех отработанных интервалов, связанных со сменой {@code scheduleItem}.
     *
     * @param attendanceEntriesDao дао отработанных интервалов
     * @param scheduleItem смена
     * @return список интервалов посещения
     */
    public static Collection<EmployeeAttendanceEntry> selectAllAttendancesFor(@NotNull EmployeeAttendanceEntriesDao attendanceEntriesDao,
                                                                              @NotNull EmployeeScheduleItem scheduleItem) {
        // Returns the confirmed entries of the shift's employee in the shift's department that
        // intersect the shift interval as converted by toBetweenExclusive, with no role filter.
        return attendanceEntriesDao.getConfirmedThatIntersectsCopy(
                       scheduleItem.getEmployee(),
                       scheduleItem.getDateInterval().toBetweenExclusive(),
                       scheduleItem.getDepartment());
    }

    /**
     * Возвращает список всех отработанных интервалов, связанных с указанной сменой.
     *
     * @param scheduleItem смена
     * @return Список отработанных интервалов
     */
    public Collection<EmployeeAttendanceEntry> selectAllAttendancesFor(@NotNull EmployeeScheduleItem scheduleItem) {
        return selectAllAttendancesFor(this.attendanceEntriesDao, scheduleItem);
    }

    /**
     * Возвращает список отработанных интервалов, связанных со сменой {@code scheduleItem}.
     *
     * @param attendanceEntriesDao дао отработанных интервалов
     * @param scheduleItem смена
     * @return список интервалов посещения
     */
    public static Collection<EmployeeAttendanceEntry> selectAttendancesFor(@NotNull EmployeeAttendanceEntriesDao attendanceEntriesDao,
                                                                           @NotNull EmployeeScheduleItem scheduleItem) {
        // The unfiltered selection narrowed to entries whose effective role equals the shift's.
        return filterAttendances(scheduleItem, selectAllAttendancesFor(attendanceEntriesDao, scheduleItem));
    }

    /**
     * Отбирает отработанные интервалы с той же ролью, что и у смены {@code scheduleItem}.
     *
     * @param scheduleItem смена
     * @param allAttendances отработанные интервалы
     * @return список интервалов посещения
     */
    public static Collection<EmployeeAttendanceEntry> filterAttendances(@NotNull EmployeeScheduleItem scheduleItem,
                                                                        @NotNull Collection<EmployeeAttendanceEntry> allAttendances) {
        // Objects.equals lets a shift with no effective role match only entries that also have
        // none.
        final Role scheduleItemRole = scheduleItem.getEffectiveRole();
        return allAttendances.stream()
                .filter(att -> Objects.equals(att.getEffectiveRole(), scheduleItemRole))
                .collect(Collectors.toList());
    }

    /**
     * Отбирает записи, эффективная роль которых совпадает с ролью из настроек расчёта.
     *
     * @param payrollCalculationInfo настройки расчёта
     * @return Список отобранных записей
     */
    public static <T extends EmployeeIntervalEntry> List<T> filterIntervalEntries(@NotNull PayrollCalculationInfo payrollCalculationInfo,
                                                                        @NotNull Collection<T> intervalEntries) {
        // Compares against each entry's effective role; an info with a null role keeps only
        // entries whose effective role is also null.
        return intervalEntries.stream()
                .filter(att -> Objects.equals(payrollCalculationInfo.getRole(), att.getEffectiveRole()))
                .collect(Collectors.toList());
    }

    /**
     * Unlike filterIntervalEntries, an info with no role accepts every entry, and otherwise it is
     * compared with the entry's own role rather than its effective role.
     */
    public static <T extends EmployeeIntervalEntry> boolean isApplicableIntervalEntry(@NotNull PayrollCalculationInfo payrollCalculationInfo,
                                                                                  @NotNull T intervalEntry) {
        final Role calcInfoRole = payrollCalculationInfo.getRole();
        return calcInfoRole == null || Objects.equals(calcInfoRole, intervalEntry.getRole());
    }

    /**
     * @param transactionsDao дао транзакций
     * @param attendanceEntry интервал посещения
     * @return количество удалённых транзакций
     */
    public static int deleteTransactionsOf(TransactionsDao transactionsDao, EmployeeAttendanceEntry attendanceEntry) {
        // The found transactions are copied into a new list before deletion, and the DAO's
        // deletion count is returned.
        final Collection<CounteragentTransaction> toDelete = transactionsDao.getByAttendanceEntry(attendanceEntry);
        return transactionsDao.deleteAll(Lists.newArrayList(toDelete));
    }

    /** Удаляет транзакции, связанные со сменой {@code scheduleItem}. Опционально удаляет транзакции, привязанные к
     * отработанным интервалам, которые попадают под действие смены {@code scheduleItem}.
     *
     * @param scheduleItem смена посещения
     * @param deleteAttendanceTransactions удалить ли транзакции, связанные с отработанными интервалами, связанными с
     * удаляемой сменой
     * @param transactionsDao дао транзакций
     * @param attendanceEntriesDao дао отработанных интервалов
     */
    public static void deleteTransactionsOf(EmployeeScheduleItem scheduleItem,
                                            boolean deleteAttendanceTransactions,
                                            TransactionsDao transactionsDao,
                                            EmployeeAttendanceEntriesDao attendanceEntriesDao) {
        // Transactions linked directly to the shift are always deleted, whatever the flag.
        final Collection<CounteragentTransaction> toDelete = transactionsDao.getByScheduleItem(scheduleItem);
        transactionsDao.deleteAll(Lists.newArrayList(toDelete));

        if (deleteAttendanceTransactions) {
            // Only entries selected for the shift with the same effective role have their
            // transactions deleted.
            final Collection<EmployeeAttendanceEntry> attendanceEntries = selectAttendancesFor(attendanceEntriesDao, scheduleItem);
            for (EmployeeAttendanceEntry attendance : attendanceEntries) {
                deleteTransactionsOf(transactionsDao, attendance);
            }
        }
    }

    /**
     * A lazy Guava view over entries found through the service locator's DAO, skipping null
     * entries and those with a different effective role; each iteration evaluates the filter
     * again.
     */
    public static Iterable<EmployeeAttendanceEntry> getAttendancesFor(@NotNull final EmployeeScheduleItem scheduleItem) {
        return Iterables.filter(
                getAttendancesByIntersection(scheduleItem.getEmployee(), scheduleItem.getDepartment(), scheduleItem.getInterval()),
                attendance -> attendance != null && Objects.equals(
                        attendance.getEffectiveRole(),
                        scheduleItem.getEffectiveRole())
        );
    }

    /**
     * Starts from the confirmed-only predicate and, when a department is given, also requires the
     * entry's department to equal it; with a null department any department passes.
     */
    public static Predicate<EmployeeAttendanceEntry> fromSameDepartmentAndConfirmedPredicate(@Nullable DepartmentEntity department) {
        Predicate<EmployeeAttendanceEntry> predicate = EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED;
        // Если указан отдел, то оставляем только интервалы этого отдела
        if (department != null) {
            Predicate<EmployeeIntervalEntry> isFromSameDepartmentPredicate =
                    Predicates.compose(Predicates.equalTo(department), EmployeeAttendanceEntry.FUNCTION_DEPARTMENT);
            predicate = Predicates.and(predicate, isFromSameDepartmentPredicate);
        }
        return predicate;
    }

    /**
     * @return подтверждённые отработанные интервалы, пересекающиеся с интервалом
     */
    public static Iterable<EmployeeAttendanceEntry> getAttendancesByIntersection(
            User employee,
            @Nullable DepartmentEntity department,
            Interval interval) {
        // Fails with IllegalArgumentException before the DAO is queried if either bound is
        // missing.
        assertIntervalIsClosed(interval);
        final EmployeeAttendanceEntriesDao employeeAttendanceEntriesDao =
                RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);

        Iterable<EmployeeAttendanceEntry> attendances = employeeAttendanceEntriesDao
                .getAllThatIntersects(employee, new DateIntervalCriteria(interval));
        // The confirmation and department filter is applied lazily on top of the DAO's
        // intersection result.
        attendances = Iterables.filter(attendances, fromSameDepartmentAndConfirmedPredicate(department));
        return attendances;
    }

    public static void assertIntervalIsClosed(Interval interval) throws IllegalArgumentException {
        checkIntervalBorderIsNotNull(interval, interval.getStart());
        checkIntervalBorderIsNotNull(interval, interval.getEnd());
    }

    /**
     * Used for both the start and the end bound despite the parameter name; the message shows the
     * whole interval.
     */
    private static void checkIntervalBorderIsNotNull(Interval interval, DateTime end) throws IllegalArgumentException {
        if (end == null) {
            throw Exceptions.illegalArgument("Interval %s is opened, but should be closed!", interval);
        }
    }

    /**
     * Ищет информацию о способе расчёта зарплаты/грейде для сотрудника из записи о посещении или смене.
     *
     * @param paymentTable контейнер грейдов
     * @param intervalEntry запись о посещении или смене
     * @return примененный расчет или <code>null</code>, если таковой не обнаружен
     */
    @Nullable
    public static PayrollCalculationInfo getPaymentSettings(PaymentTable paymentTable, EmployeeIntervalEntry intervalEntry) {
        // The entry's end date picks the payment strategy, so an entry still open has no settings
        // and yields null.
        final User employee = intervalEntry.getEmployee();
        final Date dateTo = intervalEntry.getDateTo();
        if (dateTo == null) {
            return null;
        }

        final PaymentStrategy paymentStrategy = paymentTable.getByDate(employee, dateTo);
        if (paymentStrategy == null) {
            return null;
        }

        List<PayrollCalculationInfo> payrollCalculationInfos = PayrollCalculationInfoImpl.extractFrom(paymentStrategy);
        // Only infos whose role equals the entry's effective role remain, compared with
        // Objects.equals.
        payrollCalculationInfos = payrollCalculationInfos
                .stream()
                .filter(pci -> Objects.equals(pci.getRole(), intervalEntry.getEffectiveRole()))
                .collect(Collectors.toList());

        if (payrollCalculationInfos.isEmpty()) {
            return null;
        }
        // More than one matching info for the same role and date is treated as inconsistent data
        // and raises a RestoException rather than picking one.
        if (payrollCalculationInfos.size() > 1) {
            throw RestoException.format("Unexpectedly found more than one payroll calculation source info for interval entry %s: %s.", intervalEntry, payrollCalculationInfos);
        }

        return payrollCalculationInfos.get(0);
    }

    @Nullable
    public static PaymentStrategy getPaymentSettings(PaymentTable paymentTable, User user, Date dateTo) {
        return paymentTable.getByDate(user, dateTo);
    }
}
