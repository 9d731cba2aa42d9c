package resto.back.timetable;

import com.google.common.base.Function;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.caller.WithOperationInfo;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.ComparableProperty;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Один из элементов TimeTable. Определяет интервал времени
 */
public interface TimeTableItem extends WithOperationInfo, Validatable {

    /**
     * Возвращает начало действия
     *
     * @return начало действия
     */
    Date getDateFrom();

    /**
     * Устанавливает начало действия
     *
     * @param dateFrom
     *            начало действия
     */
    void setDateFrom(@NotNull Date dateFrom);

    /**
     * Возвращает окончание действия
     *
     * @return окончание действия
     */
    Date getDateTo();

    /**
     * Устанавливает окончание действия
     *
     * @param dateTo
     *            окончание действия
     */
    void setDateTo(@NotNull Date dateTo);

    /**
     * Продлевает дату окончания
     * @param newDateTo новая дата
     */
    void extendDateTo(@NotNull Date newDateTo);

    /**
     * Возвращает лимит для даты окончания
     *
     * @return граничное значение для даты окончания интервала
     */
    @NotNull
    Date getDateToLimit();

    /**
     * Возвращает временной интервал действия
     *
     * @return времнной интервал
     */
    DateInterval getDateInterval();

    /**
     * Проверяет, что dateFrom не совпадает с dateTo при включённой строгой валидации
     *
     * @param info
     *              собранные ошибки
     */
    static void validateDates(@NotNull TimeTableItem item, @NotNull ValidationInfo info) {

        // Equal dates are an error only when strict timetable validation is enabled; otherwise a
        // zero-length interval passes. The dates are compared first, so the properties lookup
        // happens only for such items.
        if (DateUtils.areEqual(item.getDateFrom(), item.getDateTo()) && RestoServiceLocator.get(RestoProperties.class).isDbStrictValidationOfTimeTables()) {
            info.error(String.format("Field dateFrom is equal to dateTo (%s) while the db-strict-validation-of-timetables option is enabled",
                    DateUtils.format(DateUtils.DATETIME_FORMAT_WITH_SECONDS, item.getDateTo())));
        }
    }

    /**
     * Guava function returning the start date, for transforms and orderings over items.
     */
    static final Function<TimeTableItem, Date> FUNCTION_DATE_FROM = new Function<TimeTableItem, Date>() {
        @Override
        public Date apply(TimeTableItem input) {
            return input.getDateFrom();
        }
    };

    /**
     * Criteria property for the end date. Unlike the start date, it has the same name for every
     * item class.
     */
    static final ComparableProperty<Date> DATE_TO = new ComparableProperty<Date>("dateTo");

    static final Function<TimeTableItem, Date> FUNCTION_DATE_TO = new Function<TimeTableItem, Date>() {
        @Override
        public Date apply(TimeTableItem input) {
            return input.getDateTo();
        }
    };

    /**
     * TreeMenuChangeDocument keeps its start under its own DATE_INCOMING property, and every other
     * class uses dateFrom. The class check is an exact match, so subclasses of
     * TreeMenuChangeDocument get dateFrom.
     */
    static ComparableProperty<Date> getDateFromProperty(Class<? extends TimeTableItem> timeTableItemClass) {
        return !TreeMenuChangeDocument.class.equals(timeTableItemClass) ? new ComparableProperty<Date>("dateFrom") : TreeMenuChangeDocument.DATE_INCOMING;
    }
}
