package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;

import resto.back.employees.dao.LoadedEmployeeData;
import resto.back.employees.payroll.PayrollCalculation;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.CalcStrategy;

/**
 * Smena sotrudnika.
 * Работают в определенном подразделении.
 */
@Entity
@AccessType("field")
@RootCachedEntity(loader = LoadedEmployeeData.EntryLoader.class)
@Inheritance
public class EmployeeScheduleItem extends EmployeeIntervalEntry {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The function reads the shift type so collections of shifts can be grouped or indexed by it.
     */
    public static final Function<EmployeeScheduleItem, ScheduleType> FUNCTION_SCHEDULE_TYPE = item -> item.getScheduleType();

    /**
     * Состояние смены.
     */
    private ScheduleItemState state;

    /**
     * Отмена оштрафования за непояление на смену.
     */
    @Embedded
    private OperationInfoCommented missPenaltyCancel;

    /**
     * Отмена оштрафования за опоздание.
     */
    @Embedded
    private OperationInfoCommented latePenaltyCancel;

    /**
     * Уход раньше
     */
    @Embedded
    @Nullable
    private OperationInfoCommented earlyPenaltyCancel;

    /**
     * Идентификатор индивидуального переопределения штрафов.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid penaltyOverrideId;

    /**
     * Тип смены.
     * <p/>
     * НЕ NULL по идее, смена должна быть привязана!
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private ScheduleType scheduleType;

    /**
     * Количество минут перерыва (не оплачиваемое время).
     */
    @Updatable
    @DefaultNumber(0)
    private int nonPaidMinutes = 0;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmployeeScheduleItem() {
    }

    public EmployeeScheduleItem(Guid id,
                                User employee,
                                @org.jetbrains.annotations.NotNull ScheduleType scheduleType,
                                LocalDate scheduleDate,
                                @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // Uses the employee's main role, and takes both the interval and the unpaid break minutes
        // from the shift type, so later edits to the type do not change this shift.
        this(id,
                employee,
                employee.getMainRole(),
                scheduleType,
                buildEffectiveIntervalFrom(scheduleType, scheduleDate),
                scheduleType.getNonPaidMinutes(),
                department);
    }

    public EmployeeScheduleItem(Guid id,
                                User employee,
                                Role role,
                                @org.jetbrains.annotations.NotNull ScheduleType scheduleType,
                                DateInterval interval,
                                int nonPaidMinutes,
                                @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        super(id,
                interval.getDateFrom(),
                interval.getDateTo(),
                employee,
                role,
                department);

        this.scheduleType = scheduleType;
        this.nonPaidMinutes = nonPaidMinutes;

        // Every new shift starts in UNKNOWN state; only setState moves it elsewhere.
        state = ScheduleItemState.UNKNOWN;
    }

    public EmployeeScheduleItem(Guid id,
                                User employee,
                                @org.jetbrains.annotations.NotNull ScheduleType scheduleType,
                                Date dateFrom,
                                Date dateTo,
                                @Nullable Role role,
                                int nonPaidMinutes,
                                @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        this(id, employee, role, scheduleType, new DateInterval(dateFrom, dateTo), nonPaidMinutes, department);
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public void runWithRecomputeOverride(@org.jetbrains.annotations.NotNull Runnable modification) {
        // updating() must come before the change and update() after it, as in every setter here,
        // so the entity records the modification.
        updating();
        modification.run();

        update();

        // After persisting, payroll is recomputed for this shift at the terminal's operational
        // date with the override flag set to true.
        PayrollCalculation payrollCalculationService = RestoServiceLocator.get(PayrollCalculation.class);
        payrollCalculationService.processUpdatedScheduleItem(this, TerminalSessionImpl.getOpDate(), true);
    }


    /**
     * Builds the interval from the shift type's start time on the given date plus its length, e.g.
     * start 22:00 and 480 minutes gives 22:00 to 06:00 of the next day.
     */
    private static DateInterval buildEffectiveIntervalFrom(ScheduleType scheduleType, LocalDate scheduleDate) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("created effective interval for date %s and type %s", scheduleDate, scheduleType));
        }

        final LocalDateTime from = scheduleDate.toLocalDateTime(scheduleType.getStart().toLocalTime());
        // Adding minutes to a LocalDateTime rolls over midnight, so overnight shifts are handled.
        final LocalDateTime to = from.plus(Minutes.minutes(scheduleType.getLengthInMinutes()));
        
        final DateInterval result = new DateInterval(from.toDateTime().toDate(), to.toDateTime().toDate());
        
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("created effective interval %s", result));
        }
        
        return result;
    }

    /**
     * Возвращает <b>оплачиваемое</b> время работы в смену в минутах (величина может быть дробной).
     *
     * @return отработанное время в минутах.
     */
    public BigDecimal getWorkedMinutes() {
        // Paid time is the interval length minus the unpaid break, never below zero: a 480-minute
        // shift with 30 unpaid minutes gives 450.
        return calcTotalPaidMinutes(new BigDecimal(getDateInterval().getLengthMinutesForLocalTimes()), new BigDecimal(getNonPaidMinutes()));
    }

    /**
     * Возвращает коэффициент оплаты для посещения, которое относится к данной смене (по дефолтному типу посещения).
     *
     * @return ставку к оплате (коэффициент).
     */
    public BigDecimal getPayKoeffFromDefaultAttendanceType() {
        final AttendanceType defAttendanceType = scheduleType.getDefaultAttendanceType();
        if (defAttendanceType != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("will use %s pay koeff from %s", defAttendanceType.getPayKoeff(), defAttendanceType));
            }

            // The default attendance type's coefficient is used as is.
            return defAttendanceType.getPayKoeff();
        }

        // дефолтный тип посещения не задан - коэффициент 1
        return BigDecimal.ONE;
    }

    /**
     * Возвращает отработанное время в минутах с применением коэффициента для типа посещения,
     * соответствующего этой смене. Величина может быть дробной.
     *
     * @return отработанное время в минутах.
     * @see #getPayKoeffFromDefaultAttendanceType()
     */
    public BigDecimal getWorkedMinutesWithKoeffFromDefaultAttendanceType() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getWorkedMinutesWithKoeffFromDefaultAttendanceType() on %s", this));
        }

        // ставка
        final BigDecimal payKoeff = getPayKoeffFromDefaultAttendanceType();

        // нарабатываем на ставку
        final BigDecimal minutesWorked = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(getWorkedMinutes(), payKoeff);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("will use %s minutes worked", minutesWorked));
        }

        return minutesWorked;
    }

    /**
     * Возвращает отработанное время в минутах с применении коэффициента.
     * Величина может быть дробной.
     *
     * @param attendanceEntriesPayFor
     * @return отработанное время в минутах.
     */
    public BigDecimal getWorkedMinutesWithKoeff(List<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        return calcWorkedMinutesFor(attendanceEntriesPayFor, CalcStrategy.RATE);
    }

    /**
     * Возвращает отработанное время в минутах по посещениям сотрудника.
     * Дробная часть отбрасывается.
     * <p/>
     * Время вычисляется относительно тех посещений, которые соответствуют этой смене.
     *
     * @param attendanceEntriesPayFor посещения сотрудника, относящиеся к смене.
     * @return отработанное время в минутах по посещениям сотрудника.
     */
    public long getWorkedMinutesFor(@Nullable Iterable<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        // The BASE result is truncated toward zero by longValue, so 89.9 minutes becomes 89.
        return calcWorkedMinutesFor(attendanceEntriesPayFor, CalcStrategy.BASE).longValue();
    }

    private BigDecimal calcWorkedMinutesFor(@Nullable Iterable<EmployeeAttendanceEntry> attendanceEntriesPayFor,
                                            CalcStrategy calcStrategy) {

        // Null and empty inputs both return zero; this check also guarantees the iterator().next()
        // call below has an element.
        if (attendanceEntriesPayFor == null || Iterables.isEmpty(attendanceEntriesPayFor)) {
            return BigDecimal.ZERO; // не работал
        }

        BigDecimal workedMinutes = BigDecimal.ZERO;

        for (EmployeeAttendanceEntry attendance : attendanceEntriesPayFor) {

            BigDecimal rate = attendance.getPayRate();
            BigDecimal attendanceWorkedMinutes = new BigDecimal(attendance.getWorkedMinutesFor(this));

            // Each attendance is weighted by its own pay rate under the chosen strategy before
            // summing.
            BigDecimal minutes = calcStrategy.calc(attendanceWorkedMinutes, rate);
            workedMinutes = workedMinutes.add(minutes);
        }

        // The unpaid break is weighted only by the first attendance's rate, so iteration order
        // affects the result when rates differ.
        EmployeeAttendanceEntry firstAttendance = attendanceEntriesPayFor.iterator().next();
        BigDecimal firstAttendanceRate = firstAttendance.getPayRate();
        BigDecimal nonPaidMinutesWithKoef = calcStrategy.calc(new BigDecimal(getNonPaidMinutes()), firstAttendanceRate);

        // Example with RATE: 300 minutes at rate 1 plus 200 at rate 2 gives 700; a 30-minute break
        // at first rate 1 leaves 670.
        return calcTotalPaidMinutes(workedMinutes, nonPaidMinutesWithKoef);
    }

    /**
     * Вычисляет отработанные интервалы времени для смены на основании списка посещений. Эти посещения, понятное дело,
     * должны быть связаны с текущей сменой.
     * <p/>
     * Интервалы в списке могут и пересекаться.
     *
     * @param attendanceEntriesPayFor посещения, оплачиваемые для данной смены, являющиеся основанием для расчета итогового списка интервалов.
     * @return список с отработанными интервалами в привязке к этой смене
     */
    public Collection<DateInterval> calcWorkedIntervalsFor(Iterable<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        List<DateInterval> result = new ArrayList<>();

        for (EmployeeAttendanceEntry attendance : attendanceEntriesPayFor) {
            // Attendances with no overlap with this shift return null and are skipped; the
            // returned intervals are not merged.
            final DateInterval workedInterval = attendance.getWorkedIntervalFor(this);
            if (workedInterval != null) {
                result.add(workedInterval);
            }
        }

        return result;
    }

    /**
     * Считает общее количество оплаченных минут в рамках смены.
     * Отрицательный результат заменяется нулём.
     *
     * @param workedMinutes -- сколько отработано без вычета перерывов
     * @param nonPaidMins   -- сколько перерывов
     * @return oплаченное время в минутах
     */
    private static BigDecimal calcTotalPaidMinutes(BigDecimal workedMinutes, BigDecimal nonPaidMins) {
        // Clamping to zero keeps a break longer than the worked time from producing negative pay
        // time.
        BigDecimal paidMinutes = workedMinutes.subtract(nonPaidMins);

        if (paidMinutes.signum() < 0) {
            paidMinutes = BigDecimal.ZERO;
        }

        return paidMinutes;
    }

    /**
     * Возвращает состояние смены.
     *
     * @return состояние смены
     */
    public ScheduleItemState getState() {
        return state;
    }

    /**
     * Устанавливает состояние смены.
     *
     * @param state состояние смены
     */
    public void setState(ScheduleItemState state) {
        updating();
        this.state = state;
        update();
    }

    /**
     * Была ли пенальти за неявку аннулирована.
     *
     * @return
     */
    public boolean isMissPenaltyCanceled() {
        return (missPenaltyCancel != null);
    }

    /**
     * Была ли абулирована пенальти за опоздание.
     *
     * @return
     */
    public boolean isLatePenaltyCanceled() {
        return (latePenaltyCancel != null);
    }

    /**
     * Была ли абулирована пенальти за ранний уход.
     *
     * @return
     */
    public boolean isEarlyPenaltyCanceled() {
        return (earlyPenaltyCancel != null);
    }

    /**
     * Устанавливает отмену пенальти за непояление.
     *
     * @param missPenaltyCancel
     */
    public void setMissPenaltyCancel(@Nullable OperationInfoCommented missPenaltyCancel) {
        updating();
        this.missPenaltyCancel = missPenaltyCancel;
        update();
    }

    /**
     * Устанавливает отмену пенальти за опоздание.
     *
     * @param latePenaltyCancel
     */
    public void setLatePenaltyCancel(@Nullable OperationInfoCommented latePenaltyCancel) {
        updating();
        this.latePenaltyCancel = latePenaltyCancel;
        update();
    }

    /**
     * Устанавливает отмену пенальти за уход раньше.
     *
     * @param earlyPenaltyCancel
     */
    public void setEarlyPenaltyCancel(@Nullable OperationInfoCommented earlyPenaltyCancel) {
        updating();
        this.earlyPenaltyCancel = earlyPenaltyCancel;
        update();
    }

    /**
     * Индивидуальное переопределение штрафов.
     */
    public @Nullable PenaltyOverride getPenaltyOverride() {
        // Only the id is stored; the override entity is looked up on each call, and a null id
        // means no individual override.
        if (penaltyOverrideId == null) {
            return null;
        }

        return RestoServiceLocator.get(EntityManager.class)
                .get(PenaltyOverride.class, penaltyOverrideId);
    }

    public @Nullable Guid getPenaltyOverrideId() {
        return penaltyOverrideId;
    }

    public void setPenaltyOverrideId(@Nullable Guid penaltyOverrideId) {
        updating();
        this.penaltyOverrideId = penaltyOverrideId;
        update();
    }

    /**
     * Тип смены.
     */
    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(@org.jetbrains.annotations.NotNull ScheduleType scheduleType) {
        updating();
        this.scheduleType = scheduleType;
        update();
    }

    /**
     * Количество минут, не оплачиваемых (перерыв).
     */
    public int getNonPaidMinutes() {
        return nonPaidMinutes;
    }

    @Override
    protected String toStringOverride() {
        // Null checks on type and role keep toString usable on partially filled or freshly loaded
        // entities.
        return String.format("%s {employee=%s, department=%s, interval=%s, scheduleType=%s, role=%s}",
                super.toStringOverride(),
                getEmployee().getName(),
                getDepartment().getName(),
                getDateInterval(),
                scheduleType == null ? null : scheduleType.getName(),
                getRole() == null ? null : getRole().getName());
    }
}
