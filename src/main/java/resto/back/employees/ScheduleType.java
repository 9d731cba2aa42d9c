package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.Role;
import resto.localization.LocalizedMessages;
import resto.utils.DayTime;
import resto.utils.Exceptions;

/**
 * Тип смены, содержащий время начала смены, продолжительность, ставку и роль, на которой
 * нанимается сотрудник
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ScheduleType extends LocalizableNamePersistedEntity {

    /**
     * This class declares the constant without reading it anywhere.
     */
    public static final int MAX_DIFF_MINUTES = 60;

    /**
     * Предикат, возвращает true, если <code>scheduleType.isOvertime()</code>
     */
    public static final Predicate<ScheduleType> PREDICATE_IS_OVERTIME =
            scheduleType -> scheduleType.isOvertime();

    /**
     * Функция, извлекающая значение ставки из конкретного типа смены
     */
    public static final Function<ScheduleType, BigDecimal> FUNCTION_TARIFF =
            scheduleType -> scheduleType.getTariff();

    /**
     * Назначение для локальной модели
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue notation;

    /**
     * Время начала смены (день не учитывается)
     */
    @Updatable
    private DayTime start;

    /**
     * Продолжительность смены, в минутах.
     */
    @Updatable
    private int length;

    /**
     * Количество неоплачиваемых минут в смене
     */
    @Updatable
    @DefaultNumber(0)
    private int nonPaidMinutes = 0;

    /**
     * Ставка
     */
    @Updatable
    @DefaultNull
    private BigDecimal tariff = null;

    /**
     * Тип ставки
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private ScheduleTariffType tariffType = ScheduleTariffType.PER_HOUR;

    /**
     * Срабатывают ли на такой шаблон смены автоматические (т.е. описанные в {@link resto.back.employees.AutoPenaltyType}) штрафы
     */
    @Updatable
    private boolean penaltyEnabled = true;

    /**
     * Должность или профессия на которую назначается, оформляется сотрудник.
     */
    @Updatable
    @Nullable
    private Role role = null;

    /**
     * Доп. коментарий
     */
    @Updatable
    @DefaultString("")
    private String comment = "";

    @Updatable
    @DefaultNull
    private Integer color;

    @Updatable
    @DefaultNull
    @Nullable
    private AttendanceType defaultAttendanceType;

    @Updatable
    @DefaultBool(false)
    private boolean isOvertime;

    protected ScheduleType() {
    }

    /**
     * In these constructors tariff stays null and tariffType stays PER_HOUR until their setters
     * are called, so getTariff can return null.
     */
    public ScheduleType(Guid id, String name, String notation, DayTime start, int lengthInMinutes) {
        super(id, name);

        this.notation = new LocalizableValue(notation);
        this.start = start;
        this.length = lengthInMinutes;
    }

    public ScheduleType(Guid id, LocalizedMessages nameResourceId, String notation, DayTime start,
            int lengthInMinutes) {
        super(id, nameResourceId);

        this.notation = new LocalizableValue(notation);
        this.start = start;
        this.length = lengthInMinutes;
    }

    public ScheduleType(Guid id, LocalizedMessages resourceId, LocalizedMessages notationResourceId, DayTime start,
            int lengthInMinutes) {
        super(id, resourceId);

        this.notation = new LocalizableValue(notationResourceId);
        this.start = start;
        this.length = lengthInMinutes;
    }

    /**
     * A new Guid is generated here, and the Minutes value is turned into a plain int of minutes.
     */
    public ScheduleType(String name, String notation, DayTime start, Minutes length) {
        this(Guid.next(), name, notation, start, length.getMinutes());
    }

    public String getNotationLocal() {
        return notation.getValue();
    }

    /**
     * The notation field itself is not replaced; the custom value is written into the existing
     * LocalizableValue object.
     */
    public void setNotationLocal(@Nullable String notation) {
        updating();
        this.notation.setCustomValue(notation);
        update();
    }

    public DayTime getStart() {
        return start;
    }

    public LocalTime getStartTime() {
        return start.toLocalTime();
    }

    /**
     * Возвращает продолжительность смены, в минутах
     *
     * @return продолжительность смены
     */
    public int getLengthInMinutes() {
        return length;
    }

    /**
     * Возвращает роль, на которую нанимается сотрудник
     *
     * @return роль, на которую нанимается сотрудник
     */
    @Nullable
    public Role getRole() {
        return role;
    }

    /**
     * Устанавливает роль, на которую нанимается сотрудник
     *
     * @param role роль, на которую нанимается сотрудник
     */
    public void setRole(@Nullable Role role) {
        updating();

        this.role = role;
        update();
    }

    /**
     * Возвращает ставку для смены
     *
     * @return ставка
     */
    public BigDecimal getTariff() {
        return tariff;
    }

    /**
     * Устанавливает тип ставки для смены
     *
     * @param tariffType тип ставки для смены
     */
    public void setTariffType(@org.jetbrains.annotations.NotNull ScheduleTariffType tariffType) {
        updating();
        this.tariffType = tariffType;
        update();
    }

    /**
     * Устанавливает ставку для смены
     *
     * @param tariff Ставка для смены
     */
    public void setTariff(BigDecimal tariff) {
        updating();
        this.tariff = tariff;
        update();
    }

    /**
     * Возвращает время конца смены
     *
     * @return время конца смены
     */
    public DayTime getSessionEnd() {
        // The end time is start plus length with whole days removed, for example a start of 22:00
        // with length 180 gives 01:00. That makes the end earlier than the start for a shift that
        // crosses midnight.
        return start.addMinutes(length).trimDays();
    }

    public String getComment() {
        return comment;
    }

    /**
     * Устанавливает комментарий
     *
     * @param comment комментарий
     */
    public void setComment(String comment) {
        updating();
        this.comment = comment;
        update();
    }

    /**
     * Устанавливает количество неоплачиваемого времени
     *
     * @param nonPaidMinutes количество неоплачиваемого времени
     */
    public void setNonPaidMinutes(int nonPaidMinutes) {
        // This only guarantees nonPaidMinutes is at most length, for example 30 is accepted for a
        // 480-minute shift. Negative values pass, and a later setLength to something shorter is
        // not checked against nonPaidMinutes.
        if (nonPaidMinutes > this.length) {
            // The format string has one %s but is given two arguments, so only nonPaidMinutes
            // appears in the message.
            throw Exceptions.illegalArgument("nonPaidMinutes should not be more than ScheduleType length (%s)",
                    nonPaidMinutes, this.length);
        }

        updating();
        this.nonPaidMinutes = nonPaidMinutes;
        update();
    }

    /**
     * Возвращает количество неоплачиваемого времени
     *
     * @return количество неоплачиваемого времени
     */
    public int getNonPaidMinutes() {
        return this.nonPaidMinutes;
    }

    @Nullable
    public AttendanceType getDefaultAttendanceType() {
        return defaultAttendanceType;
    }

    public void setDefaultAttendanceType(@Nullable AttendanceType defaultAttendanceType) {
        updating();
        this.defaultAttendanceType = defaultAttendanceType;
        update();
    }

    @Override
    protected String toStringOverride() {
        return String.format("ScheduleType{name='%s', start=%s, length=%s min, tariff=%s, role=%s}",
                getName(), start, length, tariff, role);
    }

    public void setStart(DayTime start) {
        updating();
        this.start = start;
        update();
    }

    public void setLength(int length) {
        updating();
        this.length = length;
        update();
    }

    /**
     * Является ли данный тип смены сверхурочным
     *
     * @return <code>true</code> - является, <code>false</code> - не является
     */
    public boolean isOvertime() {
        return isOvertime;
    }

    /**
     * Устанавливает является ли данный тип смены сверхурочным
     *
     * @param overtime <code>true</code> - является, <code>false</code> - не является
     */
    public void setOvertime(boolean overtime) {
        updating();
        isOvertime = overtime;
        update();
    }

    /**
     * Возвращает тип ставки для данного типа смены
     *
     * @return тип ставки для данного типа смены
     */
    @org.jetbrains.annotations.NotNull
    public ScheduleTariffType getTariffType() {
        return tariffType;
    }

    /**
     * Возвращает true, если на такой шаблон смены с правилом "Работник опоздал/ушел раньше" сработает штраф
     *
     * @return true, если штрафы для шаблона смены включены
     */
    public boolean isPenaltyEnabled() {
        return penaltyEnabled;
    }

    public void setPenaltyEnabled(boolean penaltyEnabled) {
        updating();
        this.penaltyEnabled = penaltyEnabled;
        update();
    }
}
