/*
 * Typed property name that builds Hibernate Criterion restrictions for ordered comparisons: single
 * bounds, three kinds of range, and an interval taken from IntervalCriteria. Every method uses
 * getName() as the property path, so tableAlias returns a copy whose restrictions refer to the
 * aliased path.
 */
package resto.db.hibernate;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import resto.index.IntervalCriteria;

/**
 * Свойство со значениями, допускающими сравнение: даты, суммы, номера.
 */
public class ComparableProperty<T> extends Property<T> {

    public ComparableProperty(String name) {
        super(name);
    }

    public ComparableProperty(Property<T> other) {
        super(other);
    }

    @Override
    public ComparableProperty<T> tableAlias(String alias) {
        // Returns the narrower type so comparisons stay available after aliasing; alias "d" and
        // name "date" give "d.date".
        return new ComparableProperty<>(alias + "." + getName());
    }

    public Criterion greaterThan(T value) {
        return Restrictions.gt(getName(), value);
    }

    public Criterion greaterOrEquals(T value) {
        return Restrictions.ge(getName(), value);
    }

    public Criterion lessThan(T value) {
        return Restrictions.lt(getName(), value);
    }

    public Criterion lessOrEquals(T value) {
        return Restrictions.le(getName(), value);
    }

    /** from <= x < to */
    public Criterion betweenIncludingLower(T from, T to) {
        // A half-open range suits adjacent periods: with ranges 1..5 and 5..9, the value 5 matches
        // only the second.
        return Restrictions.and(greaterOrEquals(from), lessThan(to));
    }

    /** from <= x <= to */
    public Criterion betweenInclusive(T from, T to) {
        // SQL between includes both ends.
        return Restrictions.between(getName(), from, to);
    }

    /** from < x < to */
    public Criterion betweenExclusive(T from, T to) {
        return Restrictions.and(greaterThan(from), lessThan(to));
    }

    /** Значение попадает в интервал; незаданная граница не ограничивает. */
    public Criterion satisfies(IntervalCriteria<T> criteria) {
        // An empty conjunction adds no condition, so criteria with both bounds null match every
        // row.
        final Conjunction conjunction = Restrictions.conjunction();
        if (criteria.getFrom() != null) {
            // Example: from 10 with strictFrom gives x > 10; without strictFrom it gives x >= 10.
            conjunction.add(criteria.isStrictFrom() ? greaterThan(criteria.getFrom()) : greaterOrEquals(criteria.getFrom()));
        }
        if (criteria.getTo() != null) {
            conjunction.add(criteria.isStrictTo() ? lessThan(criteria.getTo()) : lessOrEquals(criteria.getTo()));
        }
        return conjunction;
    }
}
