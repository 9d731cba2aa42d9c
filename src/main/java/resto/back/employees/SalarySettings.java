package resto.back.employees;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.DateUtils;

/**
 * Every field carries a default, either in an annotation or in its initializer, so a row saved
 * without some of these columns still loads with a defined value: 170 hours, 3 days, all flags
 * false and creation type NEVER.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@OldName("PayrollCalculationSettings")
public class SalarySettings extends PersistedEntity {

    @Updatable
    @DefaultNumber(170)
    private int workingHoursPerMonth = 170;

    @Updatable
    @DefaultBool(false)
    private boolean evaluateSteadySalaryByHoursAndRate = false;

    @Updatable
    @DefaultNull
    @Nullable
    private Date salaryPeriodClosingDate;

    /**
     * There is no default annotation on this field, so only the initializer supplies NEVER to a
     * newly created object.
     */
    @Updatable
    private CreateAttendanceForScheduleOperationType creationScheduleType = CreateAttendanceForScheduleOperationType.NEVER;

    /**
     * This is read as a number of days before an attendance is closed automatically, and the
     * setter below accepts any int, zero and negative values included.
     */
    @Updatable
    @DefaultNumber(3)
    private int daysAutomaticCloseAttendance = 3;

    @DefaultBool(false)
    @Updatable
    private boolean strictDepartmentCheck = false;

    @DefaultBool(false)
    @Updatable
    private boolean strictScheduleCheck = false;

    public SalarySettings() {
    }

    public SalarySettings(Guid guid) {
        super(guid);
    }

    /**
     * This constructor leaves evaluateSteadySalaryByHoursAndRate, the closing date and both strict
     * checks at their field defaults.
     */
    public SalarySettings(Guid guid, int workingHoursPerMonth,
            CreateAttendanceForScheduleOperationType creationScheduleType, int daysAutomaticCloseAttendance) {
        this(guid);

        this.workingHoursPerMonth = workingHoursPerMonth;
        this.creationScheduleType = creationScheduleType;
        this.daysAutomaticCloseAttendance = daysAutomaticCloseAttendance;
    }

    /**
     * @return Количество отрабатываемых часов в зарплатном месяце
     */
    public int getWorkingHoursPerMonth() {
        return workingHoursPerMonth;
    }

    /**
     * @return true, если при расчете постоянной оплаты надо брать количество
     * отработанных смен и расчитывать по почасовой ставке
     */
    public boolean isEvaluateSteadySalaryByHoursAndRate() {
        return evaluateSteadySalaryByHoursAndRate;
    }

    /**
     * @return Дата закрытия расчетного периода
     */
    @Nullable
    public Date getSalaryPeriodClosingDate() {
        return salaryPeriodClosingDate;
    }

    /**
     * Сохраняет дату закрытия расчетного периода
     *
     * @param salaryPeriodClosingDate
     *            Дата закрытия расчетного периода. Может быть @null, тогда она
     *            сохранена как null
     */
    public void setSalaryPeriodClosingDate(@Nullable Date salaryPeriodClosingDate) {
        // The date is passed through DateUtils.copyDate, so the field holds a copy and later
        // changes to the caller's Date object do not alter the stored closing date.
        this.salaryPeriodClosingDate = DateUtils.copyDate(salaryPeriodClosingDate);
    }

    /**
     * @return Тип операции автоматического создания отработки по расписанию.
     */
    public CreateAttendanceForScheduleOperationType getCreationScheduleType() {
        return creationScheduleType;
    }

    /**
     * Сохраняет тип операции автоматического создания отработки
     *
     * @param type
     *            Тип операции автоматического создания отработки
     */
    public void setCreationScheduleType(CreateAttendanceForScheduleOperationType type) {
        this.creationScheduleType = type;
    }

    /**
     * @return количество дней до автоматического закрытия отработки
     */
    public int getDaysAutomaticCloseAttendance() {
        return daysAutomaticCloseAttendance;
    }

    /**
     * Сохраняет количество дней до автоматического закрытия отработки
     *
     * @param type
     *            количество дней до автоматического закрытия отработки
     */
    public void setDaysAutomaticCloseAttendance(int type) {
        this.daysAutomaticCloseAttendance = type;
    }

    public boolean isStrictDepartmentCheck() {
        return strictDepartmentCheck;
    }

    public void setStrictDepartmentCheck(boolean strictDepartmentCheck) {
        this.strictDepartmentCheck = strictDepartmentCheck;
    }

    public boolean isStrictScheduleCheck() {
        return strictScheduleCheck;
    }

    public void setStrictScheduleCheck(boolean strictScheduleCheck) {
        this.strictScheduleCheck = strictScheduleCheck;
    }

}
