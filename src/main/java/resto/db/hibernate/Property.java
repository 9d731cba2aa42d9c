/*
 * Wraps a Hibernate property path and builds Criteria restrictions, projections, orders and
 * subquery conditions from it, including typed projections that ProjectionBuilder can combine.
 * Null and empty inputs map to explicit criteria: null equality becomes IS NULL, and an empty IN
 * list becomes a constant false or true criterion from RestrictionUtils. asFunction reads the same
 * path from an in-memory object, so loaded rows can be filtered the way the query would filter
 * them. Two properties are equal only when both their runtime class and their path match.
 */
package resto.db.hibernate;

import com.google.common.base.Function;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

import resto.RestoException;

/**
 * Типизированное свойство сущности (путь Hibernate, например "session.id"): строит условия,
 * проекции и сортировки Hibernate Criteria.
 */
public class Property<T> implements PropertyCriteriaBuilder<T> {

    private final String name;

    protected Property() {
        this.name = null;
    }

    public Property(String name) {
        this.name = name;
    }

    /**
     * Copies only the path; wrappers such as PropertyValuesAllowedRaw use this to reuse an
     * existing property.
     */
    public Property(Property<T> other) {
        this.name = other.getName();
    }

    public String getName() {
        return name;
    }

    /** То же свойство, но относительно псевдонима таблицы в запросе, например "it.product". */
    public Property<T> tableAlias(String alias) {
        // Example: name "product" with alias "it" gives "it.product". The result is a plain
        // Property, so a subclass that must keep its behavior overrides this method.
        return new Property<>(alias + "." + name);
    }

    /** Равенство; null даёт IS NULL. */
    @Override
    public Criterion isEqualTo(T value) {
        return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value);
    }

    /** Неравенство; null даёт IS NOT NULL. */
    public Criterion isNotEqualTo(T value) {
        return value == null ? Restrictions.isNotNull(name) : Restrictions.ne(name, value);
    }

    /** Равенство, если значение задано; иначе условие не ограничивает выборку. */
    public Criterion isOptionalEqualTo(T value) {
        // Returning TRUE_CRITERION for null lets optional filters be combined with and
        // unconditionally.
        return value == null ? RestrictionUtils.TRUE_CRITERION : Restrictions.eq(name, value);
    }

    public Criterion isNull() {
        return Restrictions.isNull(name);
    }

    @Override
    public Criterion isNotNull() {
        return Restrictions.isNotNull(name);
    }

    public Criterion like(String value, MatchMode matchMode) {
        return Restrictions.like(name, value, matchMode);
    }

    public Criterion isIn(Collection<? extends T> values) {
        // An empty collection gives FALSE_CRITERION instead of an IN with no values, since no
        // value lies in an empty set.
        return values.isEmpty() ? RestrictionUtils.FALSE_CRITERION : Restrictions.in(name, values);
    }

    @SafeVarargs
    public final Criterion isIn(T... values) {
        return isIn(Arrays.asList(values));
    }

    /** Часть значений из {@link PropertyUtil}; "все значения" не ограничивает выборку. */
    public Criterion isIn(PropertyValues<? extends T> values) {
        // Delegates to the collection overload through dynamic dispatch, so overrides such as
        // PropertyValuesAllowedRaw's null handling apply here too.
        return values.isAll() ? RestrictionUtils.TRUE_CRITERION : isIn(values.getValues());
    }

    /** Подзапрос: значение свойства входит в проекцию подзапроса. */
    public Criterion isIn(DetachedCriteria subquery) {
        return Subqueries.propertyIn(name, subquery);
    }

    public Criterion isNotIn(Collection<? extends T> values) {
        // An empty exclusion list excludes nothing, hence TRUE_CRITERION.
        return values.isEmpty() ? RestrictionUtils.TRUE_CRITERION : Restrictions.not(Restrictions.in(name, values));
    }

    @SafeVarargs
    public final Criterion isNotIn(T... values) {
        return isNotIn(Arrays.asList(values));
    }

    public Projection value() {
        return Projections.property(name);
    }

    public Projection groupBy() {
        return Projections.groupProperty(name);
    }

    public Projection max() {
        return Projections.max(name);
    }

    public Projection min() {
        return Projections.min(name);
    }

    public Projection sum() {
        return Projections.sum(name);
    }

    public TypedProjection<T> typedValue() {
        return new SimpleTypedProjection<>(value());
    }

    @Override
    public TypedProjection<T> typedGroupValue() {
        return new SimpleTypedProjection<>(groupBy());
    }

    public TypedProjection<T> typedDistinctValue() {
        // Projections.distinct wraps the plain property projection, so the query returns each
        // value once.
        return new SimpleTypedProjection<>(Projections.distinct(value()));
    }

    public TypedProjection<T> typedMax() {
        return new SimpleTypedProjection<>(max());
    }

    public TypedProjection<T> typedMin() {
        return new SimpleTypedProjection<>(min());
    }

    public TypedProjection<T> typedSum() {
        return new SimpleTypedProjection<>(sum());
    }

    public Order sortAsc() {
        return Order.asc(name);
    }

    public Order sortDesc() {
        return Order.desc(name);
    }

    /** Функция, читающая значение свойства (по пути через точку) у объекта. */
    @SuppressWarnings("unchecked")
    public <E> Function<E, T> asFunction() {
        return entity -> {
            try {
                // PropertyUtils.getProperty follows dotted paths such as "session.id" through
                // nested getters; a null entity returns null without a lookup.
                return entity == null ? null : (T) PropertyUtils.getProperty(entity, name);
            } catch (Exception e) {
                // Any reflection failure is rethrown with the path and the object named in the
                // message.
                throw RestoException.wrap(e).format("Cannot read property %s of %s", name, entity);
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        // Because getClass is compared, a Property and an IndexedProperty with the same path are
        // not equal.
        return this == o || (o != null && getClass() == o.getClass() && Objects.equals(name, ((Property<?>) o).name));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
