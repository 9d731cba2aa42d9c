/*
 * Holds one grouping's SQL expressions and column aliases and turns them into a Hibernate grouped
 * SQL projection whose columns are all integers. Subclasses supply how grouped values map back to
 * a period end, where a date's period starts and how to advance to the next period; getAllDates
 * combines the last two to list period starts in a range.
 */
package resto.back.reports;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DateFormatSettings;
import resto.utils.Exceptions;

public abstract class DateDetalizationHandler {
    private final String[] sqls;
    private final String[] aliases;
    private final Type[] types;

    /**
     * Both arrays must be non-empty and of equal length, one alias per expression; otherwise an
     * illegal-argument exception is thrown.
     */
    protected DateDetalizationHandler(String[] sqls, String[] aliases) {
        if (sqls.length != aliases.length) {
            throw Exceptions.illegalArgument();
        }
        if (sqls.length == 0) {
            throw Exceptions.illegalArgument();
        }
        this.sqls = sqls;
        this.aliases = aliases;
        types = new Type[sqls.length];
        Arrays.fill(types, Hibernate.INTEGER);
    }

    public int getProjectionSize() {
        return sqls.length;
    }

    /**
     * pos is the index of this handler's first column in the row; getProjectionSize columns are
     * read from there.
     */
    public final Date parseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
        return doParseEndOfPeriod(data, pos, settings);
    }

    @NotNull
    public Projection getProjection(@NotNull DateFormatSettings settings, @NotNull String dateColumnName) {
        String[] sqlProjectionAndGroup = buildSQLProjectionAndGroup(settings, dateColumnName);
        // The same expression text serves as the select list and the GROUP BY list.
        return Projections.sqlGroupProjection(sqlProjectionAndGroup[0], sqlProjectionAndGroup[1], aliases, types);
    }

    public DateDetalizationProjection getTypedProjection(@NotNull DateFormatSettings settings, @NotNull String dateColumnName) {
        return new DateDetalizationProjection(this, settings, dateColumnName);
    }

    @VisibleForTesting
    public String[] buildSQLProjectionAndGroup(@NotNull DateFormatSettings settings, @NotNull String dateColumnName) {
        StringBuilder sql = new StringBuilder();
        StringBuilder groupSQL = new StringBuilder();
        for (int i = 0; i < sqls.length; i++) {
            // replaceAll treats the column name as a regex replacement, so $ or a backslash in it
            // has special meaning. For a two-column grouping the result is like "e1 as __year,e2
            // as __month" and "e1,e2".
            String sqlPart = sqls[i].replaceAll(DateDetalization.date(), dateColumnName)
                    .replaceAll("\\{H\\}", "0") // без сдвига по времени
                    .replaceAll("\\{m\\}", "0")
                    .replaceAll("\\{D\\}", Integer.toString(settings.getFirstDayOfMonth()))
                    .replaceAll("\\{M\\}", Integer.toString(settings.getFirstMonthOfYear()))
                    .replaceAll("\\{MmD\\}", Integer.toString(settings.getMiddleDayOfMonth()))
                    .replaceAll("\\{WsD\\}", Integer.toString(settings.getFirstDayOfWeek().getCalendarNumber()));
            sql.append(sqlPart).append(" as ").append(aliases[i]);
            groupSQL.append(sqlPart);
            if (i + 1 < sqls.length) {
                sql.append(",");
                groupSQL.append(",");
            }
        }
        return new String[]{sql.toString(), groupSQL.toString()};
    }

    protected abstract Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings);

    /**
     * Starts at the period holding dateFrom, skips starts before dateFrom and stops after dateTo.
     * For MONTH with first day 1, from 2024-01-15 to 2024-03-01 yields 2024-02-01 and 2024-03-01;
     * with no start in range the list is empty.
     */
    public List<Date> getAllDates(Date dateFrom, Date dateTo, DateFormatSettings settings) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartOfPeriod(dateFrom, settings));
        List<Date> dates = new ArrayList<>();
        while (true) {
            Date date = cal.getTime();
            if (date.compareTo(dateTo) > 0) {
                return dates;
            }
            if (date.compareTo(dateFrom) >= 0) {
                dates.add(date);
            }
            increment(cal, settings);
        }
    }

    public abstract Date getStartOfPeriod(Date date, DateFormatSettings settings);

    protected abstract void increment(Calendar cal, DateFormatSettings settings);
}
