/*
 * Date-range filter with from and to bounds and a period type that defaults to CUSTOM, the only
 * PeriodType constant. It holds no value collection, so OlapReportLocalizationHelper passes it
 * through unchanged.
 */
package resto.back.reports.olap.engine.impl.filter;

import java.util.Date;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.db.DataClassEntityField;

/**
 * Фильтр по диапазону дат [from, to).
 */
@DataClassEntityField
public class FilterDateRangeCriteria extends FilterCriteria<Date> {
    /** Способ задания периода. */
    @DataClassEntityField
    public enum PeriodType {
        /** Период задан датами явно. */
        CUSTOM
    }

    /**
     * Bounds are stored as given; the setters do no null or ordering checks.
     */
    private Date from;
    private Date to;
    /**
     * Defaults to CUSTOM, which is the only constant PeriodType declares.
     */
    private PeriodType periodType = PeriodType.CUSTOM;

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    @Override
    public String toString() {
        return "FilterDateRangeCriteria[" + periodType + ", " + from + ", " + to + "]";
    }
}
