/*
 * Base class for payroll strategies: it holds the payment table, DAOs and entity manager, declares
 * the abstract interval, recalculation, process and undo steps, and supplies shared helpers for
 * them. On undo, undoProcessAttendanceEntry deletes an attendance's transactions, then for a
 * confirmed attendance finds the same-department schedule items it overlaps, deletes their
 * transactions and calls the subclass's process again with the remaining attendances. The payment
 * and penalty helpers create transactions dated by getTransactionDate. The cleanup methods delete
 * transactions linked to schedule items, and cleanPenalties also resets each item's penalty state.
 */
package resto.back.employees.payroll.strategy;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.AutoPenaltyType;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentTable;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOverride;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.ScheduleItemState;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.db.deleted.DeletedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.card.AuthData;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public abstract class PayrollStrategy {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Used to evaluate payment sums for schedule items and to look up a schedule item's payment
     * settings during undo.
     */
    protected final PaymentTable paymentTable;

    protected EmployeeScheduleItemDao scheduleItemDao;
    protected EmployeeAttendanceEntriesDao attendanceEntriesDao;
    protected TransactionsDao transactionsDao;
    protected EntityManager entityManager ;

    protected PayrollStrategy(final PaymentTable paymentTable, EmployeeScheduleItemDao scheduleItemDao,
            EmployeeAttendanceEntriesDao attendanceEntriesDao, TransactionsDao transactionsDao, EntityManager entityManager) {
        this.paymentTable = paymentTable;
        this.scheduleItemDao = scheduleItemDao;
        this.attendanceEntriesDao = attendanceEntriesDao;
        this.transactionsDao = transactionsDao;
        this.entityManager = entityManager;
    }

    public abstract Collection<DateInterval> calculateWorkedIntervalsForNow(
            final User employee, final DepartmentEntity departmentEntity, final Date closeHour, final Date cafeTimeZone, final @NotNull Date now);

    /**
     * Selects the schedule items that intersect the period (lower bound included), keeps only
     * those matching the given strategy via PayrollCalculation.filterIntervalEntries, and deletes
     * each one's transactions. Unlike cleanPenalties, it leaves the items' state, cancel flags and
     * penalty overrides untouched.
     */
    public void cleanupBeforeRecalculation(User user, Date dateFrom, Date dateTo, PayrollCalculationInfo paymentStrategy) {
        final IntervalCriteria<Date> dateCriterion = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
        final Collection<EmployeeScheduleItem> scheduleItems = PayrollCalculation.filterIntervalEntries(paymentStrategy, scheduleItemDao.getAllThatIntersects(user, dateCriterion));

        // Удаляем все записи о штрафах за невыход из БД
        for (EmployeeScheduleItem scheduleItem : scheduleItems)
            deleteMissPenaltiesOf(scheduleItem);
    }

    public abstract void recalculate(@NotNull PayrollStrategyRecomputationContext ctx, User user,
            Date dateFrom, Date dateTo, PayrollCalculationInfo paymentStrategy);

    public abstract void undoProcess(EmployeeAttendanceEntry attendance,
            PayrollCalculationInfo paymentStrategy, @NotNull Date now, boolean newTransactionNeeded);

    /**
     * Метод для инициации расчета зарплаты за указанный период
     *
     * @param scheduleItem Элемент расписания
     * @param now          Время, на которое рассчитывается зарплата
     * @return Список посещений для которых рассчитана зарплата
     */
    @NotNull
    public abstract Collection<EmployeeAttendanceEntry> process(EmployeeScheduleItem scheduleItem,
            Collection<EmployeeAttendanceEntry> allEmployeeAttendancesForScheduleItemPeriod,
            Collection<EmployeeAttendanceEntry> attendanceEntriesBetweenCriteria, @NotNull PayrollCalculationInfo paymentStrategy, Date now, boolean isReprocess);

    /**
     * Works on every schedule item intersecting the open interval (dateFrom, dateTo), with no
     * strategy filter, and persists each reset item with merge().
     */
    public void cleanPenalties(User user, Date dateFrom, Date dateTo) {
        final Collection<EmployeeScheduleItem> scheduleItems = scheduleItemDao.getAllThatIntersectsCopy(user, IntervalCriteria.betweenExclusive(dateFrom, dateTo));
        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            // Удаляем все транзакции по штрафам
            deleteMissPenaltiesOf(scheduleItem);
            // У РД удаляем все штрафы и ставим состояние всех типов штрафов как UNKNOWN
            // Удаляем PenaltyOverride
            final PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
            if (penaltyOverride != null) {
                // The item's reference is cleared before the override is deleted, so the merged
                // item no longer points at the removed override.
                scheduleItem.setPenaltyOverrideId(null);
                penaltyOverride.delete();
            }
            scheduleItem.setState(ScheduleItemState.UNKNOWN);
            scheduleItem.setEarlyPenaltyCancel(null);
            scheduleItem.setLatePenaltyCancel(null);
            scheduleItem.setMissPenaltyCancel(null);
            scheduleItem.merge();
        }
    }

    /**
     * The target salary department is the strategy's salary department, or the entry's own
     * department when the strategy has none. Entries already on the target are skipped. Others are
     * marked as updating, re-pointed and saved. If the old salary department was some other
     * department, a DeletedEntity is saved under its id. Example: an entry created in A and paid
     * to B, now moved to C, gets a DeletedEntity for B. One paid to A itself gets none.
     */
    protected <T extends EmployeeIntervalEntry> void updateAttendanceSalaryDepartmentByStrategy(@NotNull Collection<T> intervalEntries,
            @NotNull PayrollCalculationInfo paymentStrategy) {
        for (T entry : intervalEntries) {
            DepartmentEntity oldSalaryDepartment = entry.getSalaryDepartmentNullable();
            DepartmentEntity newSalaryDepartment = paymentStrategy.getSalaryDepartment() == null ? entry.getDepartment()
                : paymentStrategy.getSalaryDepartment();
            // equals(null) is false, so an entry with no salary department yet is always updated.
            if (newSalaryDepartment.equals(oldSalaryDepartment)) {
                continue;
            }

            entry.updating();
            entry.setSalaryDepartment(newSalaryDepartment);
            entityManager.mergeSaveOrUpdate(entry);

            // When the old salary department is the entry's own department, no DeletedEntity is
            // written, because the entry still belongs to that department.
            if (!entry.getDepartment().equals(oldSalaryDepartment)) {
                // если данный интервал был создан в отделе A, а деньги теперь идут в отдел B, то создаем DeletedEntry для A
                if (oldSalaryDepartment != null) {
                    final DeletedEntity deletedEntity = new DeletedEntity(entry, oldSalaryDepartment.getId());
                    entityManager.save(deletedEntity);
                } else {
                    LOG.warn.format("Salary department is not initialized. Assuming it is a new entry: %s", entry);
                }
            }
        }
    }

    protected boolean canProcessSalary(@NotNull PayrollCalculationInfo paymentStrategy) {
        return EmployeeHelper.canProcessSalary(paymentStrategy);
    }

    /**
     * Returns a new mutable list of the employee's schedule items that overlap the attendance's
     * open interval and belong to the same department as the attendance.
     */
    protected Collection<EmployeeScheduleItem> selectScheduleItemsByIntersectionWith(
            EmployeeAttendanceEntry attendance) {
        final DateInterval interval = attendance.getDateInterval();
        // The attendance must have an end; its end date is the upper bound of the query.
        interval.assertIsClosed();
        Collection<EmployeeScheduleItem> items = scheduleItemDao.getAllThatIntersectsCopy(
                attendance.getEmployee(), IntervalCriteria.betweenExclusive(interval.getDateFrom(), interval.getDateTo()));

        // за ту же точку
        final Iterable<EmployeeScheduleItem> scheduleItemsOfSameDepartment = Iterables
                .filter(items, new Predicate<EmployeeScheduleItem>() {

                    @Override
                    public boolean apply(EmployeeScheduleItem input) {
                        return attendance.getDepartment().equals(input.getDepartment());
                    }
                });
        return Lists.newArrayList(scheduleItemsOfSameDepartment);
    }

    /**
     * Empties the override's penalty map but keeps the override itself, whereas cleanPenalties
     * deletes the override.
     */
    protected static void cleanPenaltyOverrides(EmployeeScheduleItem scheduleItem) {
        final PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
        if (penaltyOverride != null) {
            penaltyOverride.updating();
            penaltyOverride.getPenaltyMap().clear();
            penaltyOverride.mergeSaveOrUpdate();
        }
    }

    /**
     * The attendance's own transactions are always deleted first. With no schedule type in the
     * settings, nothing more happens. An unconfirmed attendance also stops there. For a confirmed
     * one, each overlapping same-department schedule item loses its transactions and is processed
     * again without this attendance, so pay is recomputed from the other attendances.
     */
    protected void undoProcessAttendanceEntry(@NotNull EmployeeAttendanceEntry attendanceEntry,
            PayrollCalculationInfo paymentSettings,
            @NotNull Date now,
            boolean clearPenaltyOverrides) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("undoProcessAttendanceEntry(%s, %s)", attendanceEntry, now));
        }

        // Удаляем транзакции соответствующие посещению
        PayrollCalculation.deleteTransactionsOf(transactionsDao, attendanceEntry);

        final RoleScheduleType scheduleType = paymentSettings.getScheduleType();
        if (scheduleType == null) {
            return;
        }

        if (attendanceEntry.isConfirmed()) {
            for (EmployeeScheduleItem scheduleItem : selectScheduleItemsByIntersectionWith(attendanceEntry)) {
                final boolean byTime = scheduleType == RoleScheduleType.BYTIME;
                // BYTIME schedules pass true here, and this flag tells PayrollCalculation how to
                // select the item's transactions to delete.
                PayrollCalculation.deleteTransactionsOf(scheduleItem, byTime, transactionsDao, attendanceEntriesDao);

                final Collection<EmployeeAttendanceEntry> allAttendances = PayrollCalculation.selectAllAttendancesFor(
                        attendanceEntriesDao, scheduleItem);
                // The attendance being undone is removed so that the re-run pays only for the
                // attendances that remain.
                allAttendances.remove(attendanceEntry);
                // A separate copy is passed as the second argument, so process gets two distinct
                // collections with the same contents.
                final Collection<EmployeeAttendanceEntry> filteredAttendances = Lists.newArrayList(allAttendances);

                final PayrollCalculationInfo scheduleItemPayrollCalcInfo = PayrollCalculation.getPaymentSettings(paymentTable, scheduleItem);
                if (scheduleItemPayrollCalcInfo == null) {
                    // Items without payment settings are skipped. A warning is logged only when
                    // both the attendance and the schedule item start and end on the same calendar
                    // day.
                    if (DateUtils.toStartOfTheDay(attendanceEntry.getDateFrom()).equals(DateUtils.toStartOfTheDay(attendanceEntry.getDateTo()))
                            && DateUtils.toStartOfTheDay(scheduleItem.getDateFrom()).equals(DateUtils.toStartOfTheDay(scheduleItem.getDateTo()))
                            ) {
                        LOG.warn.format("Payroll calculation info not found for schedule %s that intersects with attendance %s", scheduleItem, attendanceEntry);
                    }
                    continue;
                }
                // clearPenaltyOverrides is passed as process's isReprocess argument.
                process(scheduleItem, allAttendances, filteredAttendances, scheduleItemPayrollCalcInfo, now, clearPenaltyOverrides);
            }
        }

    }

    /**
     * The payment is created only when the evaluated sum is positive; a zero or negative sum
     * writes nothing. The comment text gives the counted worked time, then any unpaid time above
     * zero, then the shift notation when the item has a schedule type.
     */
    protected void updatePaymentsForScheduleItem(final EmployeeScheduleItem scheduleItem, final List<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("updatePaymentsForScheduleItem(%s)", scheduleItem));
        }
        final Date transactionDate = getTransactionDate(scheduleItem);
        final BigDecimal paymentSum = paymentTable.evaluatePaymentFor(scheduleItem, attendanceEntriesPayFor);
        if (paymentSum.signum() > 0) {
            StringBuilder comment = new StringBuilder();
            final long count = scheduleItem.getWorkedMinutesFor(attendanceEntriesPayFor);
            comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PC_COUNTED), formatHourAndMinuteString(count)));

            long nonPaidTime = scheduleItem.getNonPaidMinutes();
            if (nonPaidTime > 0) {
                comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PC_UNPAID_TIME), formatHourAndMinuteString(nonPaidTime)));
            }
            if (scheduleItem.getScheduleType() != null) {
                comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PC_SHIFT), scheduleItem.getScheduleType().getNotationLocal()));
            }
            final PersonalSessionClosedPayment transaction = new PersonalSessionClosedPayment(transactionDate, paymentSum, comment.toString(), scheduleItem);
            transaction.mergeSaveOrUpdate();
        }
    }

    protected static String formatHourAndMinuteString(long count) {
        // Splits minutes into whole hours and the remainder. For example, 135 gives 2 and 15. Java
        // integer division truncates toward zero, so -135 gives -2 and -15.
        return String.format(LocalizationUtil.getMessage(RestoServerResources.PC_HOURS_AND_MINUTES), count / 60, count % 60);
    }

    /**
     * Расчитать количество времени за которое начислять оплату
     * (даже если человек отработал 20 минут по 1.5 ставке, платить ему нужно как за 30 минут)
     */
    protected final BigDecimal calculatePaidMinuteForScheduleItem(final EmployeeScheduleItem scheduleItem, final List<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        return scheduleItem.getWorkedMinutesWithKoeff(attendanceEntriesPayFor);
    }

    /**
     * An entry for this penalty type in the item's override map takes precedence, and its absolute
     * value is used, so -500 and 500 both yield 500. Otherwise the penalty type computes the sum
     * from the item's full payment. A positive sum is booked negated, for example -500, as a
     * system-user transaction dated by getTransactionDate and charged to the item's salary
     * department. Otherwise null is returned and nothing is saved.
     */
    @Nullable
    protected PenaltyOrBonusTransaction createPenaltyPayment(@NotNull final EmployeeScheduleItem scheduleItem, final @NotNull AutoPenaltyType penaltyType,
            @Nullable final EmployeeAttendanceEntry attendanceEntry) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("createPenaltyPayment(%s, %s, %s)", scheduleItem, penaltyType, attendanceEntry));
        }
        BigDecimal sum;
        final PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
        if (penaltyOverride != null && penaltyOverride.getPenaltyMap().containsKey(penaltyType)) {
            sum = penaltyOverride.getPenaltyMap().get(penaltyType).abs();
        } else {
            // Passing null instead of an attendance list evaluates the payment for the schedule
            // item itself, independent of who attended.
            sum = penaltyType.calculcateSumFor(paymentTable.evaluatePaymentFor(scheduleItem, null));
        }
        if (sum.signum() > 0) {
            final PenaltyOrBonusTransaction transaction = new PenaltyOrBonusTransaction(getTransactionDate(scheduleItem), scheduleItem.getEmployee(), sum.negate(),
                    penaltyType, CafeSetup.getCafe().getSystemUser(), AuthData.createSystem(), attendanceEntry != null ? attendanceEntry.getCloseEventId() : null);
            transaction.setAttendanceEntry(attendanceEntry);
            transaction.setScheduleItem(scheduleItem);
            transaction.setDepartment(scheduleItem.getSalaryDepartment());
            String comment = String.format(LocalizationUtil.getMessage(RestoServerResources.PC_FEE_FOR_SHIFT),
                    penaltyType.getNotationLocal(), scheduleItem.getScheduleType() != null ? scheduleItem.getScheduleType().getNotationLocal() : "",
                    DateUtils.DATETIME_FORMAT.format(scheduleItem.getDateInterval().getDateFrom()),
                    DateUtils.DATETIME_FORMAT.format(scheduleItem.getDateInterval().getDateTo()));
            if (attendanceEntry != null) {
                // The attendance interval is appended only for penalties tied to a specific
                // attendance.
                comment += " " + String.format(LocalizationUtil.getMessage(RestoServerResources.PC_IN_ATTENDANCE),
                        DateUtils.DATETIME_FORMAT.format(attendanceEntry.getDateInterval().getDateFrom()),
                        DateUtils.DATETIME_FORMAT.format(attendanceEntry.getDateInterval().getDateTo()));
            }
            transaction.setComment(comment);
            transaction.mergeSaveOrUpdate();
            return transaction;
        } else {
            return null;
        }
    }

    /**
     * Takes the start of the business day that contains the entry's start, as defined by the
     * salary department's business-date settings. The entity manager adjusts it, and it is then
     * cut to midnight of that calendar date through Joda LocalDate in the default time zone. The
     * entry must have a salary department, since it is dereferenced without a check.
     */
    public Date getTransactionDate(EmployeeIntervalEntry attendanceEntry) {
        Date day = attendanceEntry.getSalaryDepartment().getBusinessDateSettings().getStartOfDay(attendanceEntry.getDateFrom());
        return new LocalDate(entityManager.fixDate(day)).toDate();
    }

    /**
     * Deletes every transaction that transactionsDao returns for the schedule item, whatever its
     * type, and returns deleteAll's result.
     */
    public int deleteMissPenaltiesOf(EmployeeScheduleItem scheduleItem) {
        final Collection<CounteragentTransaction> transactionsToDelete = transactionsDao.getByScheduleItem(scheduleItem);
        return transactionsDao.deleteAll(transactionsToDelete);
    }
}
