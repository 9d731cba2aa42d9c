/*
 * Decides which dated entities belong to a period, both in memory and as a Hibernate criterion for
 * the database query. isInInterval reads the entity's date through dateFunction, and
 * createFilterCriterion builds the matching restriction on dateProperty. Both let through entities
 * whose date is null, and loadAll turns both filters off.
 */
package resto.db.loaders;

import com.google.common.base.Function;

import java.util.Date;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.RestrictionUtils;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;

/**
 * Загрузчик сущностей с датой: в память читаются только сущности текущего периода
 * (если не задано loadAll). Сущность без даты относится к любому периоду.
 */
public class TimestampedEntityLoader<T extends CachedEntity> extends PersistedEntityLoader<T> {

    private final ComparableProperty<Date> dateProperty;
    private final Function<? super T, Date> dateFunction;
    /** Сущность с датой, равной началу периода, относится к периоду. */
    protected final boolean inclusive;
    private final boolean loadAll;

    public TimestampedEntityLoader(Class<?> dataClass, ComparableProperty<Date> dateProperty,
                                   Function<? super T, Date> dateFunction, boolean inclusive, boolean loadAll) {
        super(dataClass);
        this.dateProperty = dateProperty;
        this.dateFunction = dateFunction;
        this.inclusive = inclusive;
        this.loadAll = loadAll;
    }

    public ComparableProperty<Date> getDateProperty() {
        return dateProperty;
    }

    public Function<? super T, Date> getDateFunction() {
        return dateFunction;
    }

    /** Читаются все сущности, без ограничения периодом. */
    public boolean isLoadAll() {
        return loadAll;
    }

    @Override
    public boolean isInInterval(T entity, IntervalCriteria<Date> period) {
        final Date date = dateFunction.apply(entity);
        // dateFunction has already been applied even when loadAll is set. A null date counts as
        // belonging to every period, so IntervalCriteria.contains only ever receives a non-null
        // date.
        return loadAll || date == null || IntervalCriteria.contains(period, date);
    }

    @NotNull
    @Override
    protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
        // With loadAll the query is unrestricted; otherwise the interval and the inclusive flag
        // become a date restriction.
        return loadAll ? RestrictionUtils.TRUE_CRITERION : createDateCriterion(dateInterval, dateProperty, inclusive);
    }

    /** Дата не задана или попадает в интервал; inclusive - начало интервала входит в него. */
    @NotNull
    protected static Criterion createDateCriterion(@Nullable DateInterval dateInterval,
                                                   ComparableProperty<Date> dateProperty, boolean inclusive) {
        // A missing interval, or one open on both ends, needs no restriction at all, so no
        // null-date clause is added either.
        if (dateInterval == null || (dateInterval.getDateFrom() == null && dateInterval.getDateTo() == null)) {
            return RestrictionUtils.TRUE_CRITERION;
        }
        // Lower bound: with inclusive, an entity dated exactly at dateFrom passes (>=); without
        // it, that entity is left out (>). A missing dateFrom imposes no lower bound.
        final Criterion from = dateInterval.getDateFrom() == null ? RestrictionUtils.TRUE_CRITERION
                : inclusive ? dateProperty.greaterOrEquals(dateInterval.getDateFrom())
                : dateProperty.greaterThan(dateInterval.getDateFrom());
        // The upper bound is always exclusive whatever inclusive says, so an entity dated exactly
        // at dateTo is left out.
        final Criterion to = dateInterval.getDateTo() == null ? RestrictionUtils.TRUE_CRITERION
                : dateProperty.lessThan(dateInterval.getDateTo());
        // The result is (from AND to) OR date IS NULL, so undated entities are loaded for any
        // period, as isInInterval also allows.
        return HibernateUtil.or(HibernateUtil.and(from, to), dateProperty.isNull());
    }
}
