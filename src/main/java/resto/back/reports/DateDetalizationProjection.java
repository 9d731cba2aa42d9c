/*
 * Wraps a date-detalization handler as a typed query projection. appendTo adds the handler's
 * grouping projection over the named date column, and transformResult turns the returned value
 * back into the end date of its period. equals compares the handler by identity and the settings
 * and column name by value, so two projections over the same handler instance and column count as
 * equal.
 */
package resto.back.reports;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DateFormatSettings;
import resto.db.hibernate.TypedProjection;

/**
 * Проекция даты с детализацией: группирует по периодам {@link DateDetalizationHandler}
 * и возвращает конец периода строки.
 */
public class DateDetalizationProjection implements TypedProjection<Date> {
    @NotNull
    private final DateDetalizationHandler handler;
    @NotNull
    private final DateFormatSettings settings;
    @NotNull
    private final String dateColumnName;

    public DateDetalizationProjection(@NotNull DateDetalizationHandler handler, @NotNull DateFormatSettings settings,
                                      @NotNull String dateColumnName) {
        this.handler = handler;
        this.settings = settings;
        this.dateColumnName = dateColumnName;
    }

    @Override
    public void appendTo(ProjectionList projectionList) {
        projectionList.add(handler.getProjection(settings, dateColumnName));
    }

    @Override
    public Date transformResult(List<Object> resultColumns) {
        // Reads the row from index 0, so the date value must come first among the columns passed
        // here.
        return handler.parseEndOfPeriod(resultColumns.toArray(), 0, settings);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DateDetalizationProjection that = (DateDetalizationProjection) o;
        // The handler is compared with ==, so only the same instance matches; hashCode stays
        // consistent with this because one instance always gives one hash.
        return handler == that.handler && settings.equals(that.settings) && dateColumnName.equals(that.dateColumnName);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * handler.hashCode() + settings.hashCode()) + dateColumnName.hashCode();
    }

    @Override
    public String toString() {
        return "DateDetalizationProjection{" + handler + ", " + dateColumnName + "}";
    }
}
