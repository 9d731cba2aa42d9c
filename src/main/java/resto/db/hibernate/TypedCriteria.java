/*
 * Builds a Criteria query over one entity class step by step and runs it in the session returned
 * by HibernateSession.get(). Conditions and orderings go into a DetachedCriteria kept for the
 * object's lifetime, while row limit and fetch size are held aside. getCriteria combines all of
 * them into an executable Criteria on every call, and list, uniqueResult, lazyList and scroll each
 * call it anew. The builder methods change this instance and return it, so one instance shared by
 * two callers shares its conditions.
 */
package resto.db.hibernate;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;

import resto.RestoException;

/**
 * Типизированный запрос Criteria по сущностям класса T; выполняется в текущей
 * {@link HibernateSession}.
 */
public class TypedCriteria<T> {

    /**
     * Used for the not-found message of uniqueResultStrict and as the element class for lazyList.
     */
    private final Class<T> entityClass;
    private final DetachedCriteria criteria;
    /**
     * Null means unset; when set, the value is copied onto each executable Criteria in
     * getCriteria.
     */
    private Integer maxResults;
    private Integer fetchSize;

    public TypedCriteria(Class<T> entityClass) {
        this.entityClass = entityClass;
        this.criteria = DetachedCriteria.forClass(entityClass);
    }

    public static <T> TypedCriteria<T> forClass(Class<T> entityClass) {
        return new TypedCriteria<>(entityClass);
    }

    public TypedCriteria<T> add(Criterion criterion) {
        criteria.add(criterion);
        return this;
    }

    public TypedCriteria<T> addAll(Criterion... criterions) {
        for (Criterion criterion : criterions) {
            criteria.add(criterion);
        }
        return this;
    }

    public TypedCriteria<T> addOrder(Order order) {
        criteria.addOrder(order);
        return this;
    }

    public TypedCriteria<T> addOrder(Property<?> property, boolean ascending) {
        return addOrder(ascending ? property.sortAsc() : property.sortDesc());
    }

    public TypedCriteria<T> setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    public TypedCriteria<T> setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
        return this;
    }

    /** Запрос Criteria в текущей сессии. */
    public Criteria getCriteria() {
        // Binding happens here rather than in the constructor, so one instance can be built once
        // and run in whatever session is current at call time.
        final Criteria result = criteria.getExecutableCriteria(HibernateSession.get());
        if (maxResults != null) {
            result.setMaxResults(maxResults);
        }
        if (fetchSize != null) {
            result.setFetchSize(fetchSize);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<T> list() {
        return getCriteria().list();
    }

    /** Единственная сущность или null; больше одной - ошибка. */
    @SuppressWarnings("unchecked")
    public T uniqueResult() {
        // Hibernate's uniqueResult throws when more than one row matches.
        return (T) getCriteria().uniqueResult();
    }

    /** Единственная сущность; если её нет - ошибка. */
    public T uniqueResultStrict() {
        final T result = uniqueResult();
        // A null from uniqueResult means no row matched, so it becomes a RestoException naming the
        // class and the conditions.
        if (result == null) {
            throw RestoException.format("%s not found: %s", entityClass.getSimpleName(), criteria);
        }
        return result;
    }

    /** Сущности, читаемые из БД порциями по мере обхода итератора. */
    public Iterator<T> lazyList() {
        return HibernateUtil.lazyFetchAll(entityClass, getCriteria());
    }

    /** То же, что {@link #lazyList()}. */
    public Iterator<T> iterator() {
        return lazyList();
    }

    public ScrollableResults scroll(ScrollMode scrollMode) {
        return getCriteria().scroll(scrollMode);
    }

    @Override
    public String toString() {
        return criteria.toString();
    }
}
