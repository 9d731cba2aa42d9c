/*
 * Static helpers that run Hibernate lookups, Criteria and HQL queries and bulk updates against the
 * session returned by HibernateSession.get(), so each call works in whatever session is current
 * for the caller. The and/or combinators build criteria that the fetch methods apply. Those
 * methods either wrap an optional criterion into a Criteria through createCriteria or put the
 * entity name in front of an HQL where clause. Date rounding lines up Java millisecond times with
 * 1/300-second steps, and decodeDatabaseError classifies an SQLException taken from the given
 * exception. lazyFetchAll pages through a Criteria in blocks, resetting its first and max results
 * on each refill.
 */
package resto.db.hibernate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import resto.RestoException;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.maintenance.DatabaseErrorCode;

/**
 * Общие операции с Hibernate в текущей {@link HibernateSession}.
 */
public final class HibernateUtil {

    /** Наибольшая длина комментария, хранимого в БД. */
    public static final int MAX_COMMENT_LENGTH = 2000;

    /** Число сущностей, читаемых за один запрос при ленивом обходе. */
    private static final int LAZY_FETCH_SIZE = 1000;

    /** Шаг времени типа datetime SQL Server: 1/300 секунды. */
    private static final int DATETIME_TICKS_PER_SECOND = 300;

    /**
     * The same path is used to filter and to order in getAllByRevision, so both always apply to
     * one column.
     */
    private static final String REVISION = "revision";

    private HibernateUtil() {
    }

    /**
     * Delegates to the collection overload, so a call with no arguments yields an empty
     * conjunction rather than FALSE_CRITERION as or does.
     */
    public static Criterion and(Criterion... criterions) {
        return and(Arrays.asList(criterions));
    }

    /**
     * Requires at least two criteria plus an array of more, combined in the order first, second,
     * then others.
     */
    public static Criterion and(Criterion first, Criterion second, Criterion[] others) {
        final List<Criterion> all = new ArrayList<>(Arrays.asList(first, second));
        all.addAll(Arrays.asList(others));
        return and(all);
    }

    public static Criterion and(Collection<? extends Criterion> criterions) {
        final Conjunction conjunction = Restrictions.conjunction();
        criterions.forEach(conjunction::add);
        return conjunction;
    }

    public static Criterion or(Criterion... criterions) {
        return or(Arrays.asList(criterions));
    }

    /** Дизъюнкция; пустая не выбирает ни одной строки. */
    public static Criterion or(Collection<? extends Criterion> criterions) {
        if (criterions.isEmpty()) {
            return RestrictionUtils.FALSE_CRITERION;
        }
        final Disjunction disjunction = Restrictions.disjunction();
        criterions.forEach(disjunction::add);
        return disjunction;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getById(Class<T> cls, Guid id) {
        // Session.get returns null when no row has this id, so callers must check the result;
        // fetchByIdStrict does that check.
        return (T) HibernateSession.get().get(cls, id);
    }

    public static <T> T fetchByIdStrict(Class<T> cls, Guid id) {
        final T result = getById(cls, id);
        if (result == null) {
            throw RestoException.format("%s not found by id %s", cls.getSimpleName(), id);
        }
        return result;
    }

    /** Удаляет сущность по id; strict - отсутствие сущности считается ошибкой. */
    public static void deleteById(Class<?> cls, Guid id, boolean strict) {
        // With strict false, a missing entity is skipped silently; with strict true,
        // fetchByIdStrict throws before any delete is attempted.
        final Object entity = strict ? fetchByIdStrict(cls, id) : getById(cls, id);
        if (entity != null) {
            HibernateSession.get().delete(entity);
        }
    }

    /** Сущности класса с ревизией больше заданной. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getAllByRevision(Class<T> cls, int revision) {
        // The filter is strictly greater and the order ascending, so a caller passing the last
        // revision it saw gets only newer rows, oldest first; for example, revision 5 returns rows
        // with 6, 7, ... in that order.
        return HibernateSession.get().createCriteria(cls)
                .add(Restrictions.gt(REVISION, revision))
                .addOrder(org.hibernate.criterion.Order.asc(REVISION))
                .list();
    }

    /**
     * A null criterion leaves the Criteria unfiltered, which is how the fetch overloads express
     * all rows.
     */
    private static Criteria createCriteria(Class<?> cls, Criterion criterion) {
        final Criteria criteria = HibernateSession.get().createCriteria(cls);
        if (criterion != null) {
            criteria.add(criterion);
        }
        return criteria;
    }

    /** Значения проекции по сущностям, удовлетворяющим условию (null - по всем). */
    public static <R> List<R> fetchAll(Class<?> cls, Criterion criterion, TypedProjection<R> projection) {
        return ProjectionBuilder.list(createCriteria(cls, criterion), projection);
    }

    /** Сущности, удовлетворяющие условию, упорядоченные по свойству. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fetchAll(Class<T> cls, Criterion criterion, Property<?> orderProperty, boolean ascending) {
        // orderProperty must not be null; the ascending flag picks between sortAsc and sortDesc.
        return createCriteria(cls, criterion)
                .addOrder(ascending ? orderProperty.sortAsc() : orderProperty.sortDesc())
                .list();
    }

    /** Сущности по HQL-условию вида "where ...". */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fetchAll(Class<T> cls, QueryBuilder where) {
        // Goes through toEntityQuery, so where must be HQL that can follow "from <class name>",
        // such as a where or order by clause.
        return toEntityQuery(cls, where).createQuery(HibernateSession.get()).list();
    }

    /** Единственное значение проекции (например, max) или null. */
    public static <R> R fetch(Class<?> cls, Criterion criterion, TypedProjection<R> projection) {
        final List<R> result = fetchAll(cls, criterion, projection);
        // Takes the first projected row and ignores any others; an empty result gives null.
        return result.isEmpty() ? null : result.get(0);
    }

    /** Единственная сущность по HQL-условию вида "where ..." или null. */
    @SuppressWarnings("unchecked")
    public static <T> T fetch(Class<T> cls, QueryBuilder where) {
        // uniqueResult returns null for no rows, and Hibernate throws NonUniqueResultException for
        // more than one.
        return (T) toEntityQuery(cls, where).createQuery(HibernateSession.get()).uniqueResult();
    }

    private static QueryBuilder toEntityQuery(Class<?> cls, QueryBuilder where) {
        // The query text is "from " plus the fully qualified class name, a space and the where
        // text; the where builder's parameters pass through in order, so placeholders keep their
        // positions.
        return new QueryBuilder("from " + cls.getName() + " " + where.getQuery(), where.getParams().toArray());
    }

    @SuppressWarnings("unchecked")
    public static List<Guid> fetchAllIds(Class<?> cls, Criterion criterion) {
        // Projections.id() makes each row the identifier value, so the cast to Guid holds only for
        // entities whose id is a Guid.
        return createCriteria(cls, criterion).setProjection(Projections.id()).list();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSingleResult(Criteria criteria, T defaultValue) {
        // uniqueResult throws if more than one row matches; a null result, from no row or from a
        // null value, becomes defaultValue.
        final Object result = criteria.uniqueResult();
        return result == null ? defaultValue : (T) result;
    }

    public static int executeUpdate(QueryBuilder query) {
        return query.createQuery(HibernateSession.get()).executeUpdate();
    }

    /** Обрезает комментарий до длины столбца в БД. */
    public static String trimComment(String comment) {
        // Null and strings of up to 2000 characters pass through unchanged; a 2500-character
        // comment keeps its first 2000 characters.
        return comment == null || comment.length() <= MAX_COMMENT_LENGTH ? comment : comment.substring(0, MAX_COMMENT_LENGTH);
    }

    /** Округляет время до точности, с которой оно хранится в БД (1/300 с), чтобы оно не менялось при записи. */
    public static Date roundDateStrict(Date date) {
        // Example: 1234 ms rounds to tick 70 of the second, which is 1233 ms.
        return date == null ? null : toDatetimeTicks(date, 0);
    }

    /** Ближайшее хранимое в БД время, строго большее заданного. */
    public static Date nextDateStrict(Date date) {
        // date must not be null. The result is one tick past the rounded time: 1234 ms gives tick
        // 71, which is 1237 ms, the next step above 1233.
        return toDatetimeTicks(date, 1);
    }

    private static Date toDatetimeTicks(Date date, int addTicks) {
        // floorDiv and floorMod keep the millisecond remainder in 0..999 even for times before
        // 1970, so negative epochs round the same way.
        final long seconds = Math.floorDiv(date.getTime(), 1000L);
        // The remainder becomes the nearest tick: 234 ms gives 70.2, rounded to 70; 999 ms gives
        // 299.7, rounded to 300, a full second.
        final long ticks = Math.round(Math.floorMod(date.getTime(), 1000L) * DATETIME_TICKS_PER_SECOND / 1000.0) + addTicks;
        // Converts back from whole seconds plus ticks: 70 ticks gives 233.3, rounded to 233 ms;
        // 300 ticks gives 1000 ms and carries into the next second.
        return new Date(seconds * 1000L + Math.round(ticks * 1000.0 / DATETIME_TICKS_PER_SECOND));
    }

    /** Определяет вид ошибки БД по исключению (по коду ошибки и SQLState из SQLException). */
    public static DatabaseErrorCode decodeDatabaseError(Throwable e) {
        // Without an SQLException there is no code or state to inspect, so the result is
        // INTERNAL_ERROR.
        final SQLException sqlException = RestoException.getCauseOfType(e, SQLException.class);
        if (sqlException == null) {
            return DatabaseErrorCode.INTERNAL_ERROR;
        }
        // A null SQLState becomes an empty string, so the equals and startsWith checks below fall
        // through to DB_ERROR instead of throwing.
        final String state = sqlException.getSQLState() == null ? "" : sqlException.getSQLState();
        // Vendor error codes take precedence: a code matched here returns before the SQLState is
        // examined.
        switch (sqlException.getErrorCode()) {
            case 1205:
                return DatabaseErrorCode.DB_DEADLOCK_OCCURRED;
            case 207:
            case 208:
                return DatabaseErrorCode.DB_SCHEMA_ERROR;
            case 926:
                return DatabaseErrorCode.DB_SUSPECT;
            case 9002:
                return DatabaseErrorCode.DB_LOG_IS_FULL;
            case 596:
            case 6005:
                return DatabaseErrorCode.DB_PROCESS_LOST;
            default:
                break;
        }
        if (state.equals("40P01")) {
            return DatabaseErrorCode.DB_DEADLOCK_OCCURRED;
        }
        if (state.equals("42P01") || state.equals("42703")) {
            return DatabaseErrorCode.DB_SCHEMA_ERROR;
        }
        if (state.startsWith("57P")) {
            return DatabaseErrorCode.DB_PROCESS_LOST;
        }
        if (state.startsWith("08")) {
            return DatabaseErrorCode.DB_NO_CONNECTION;
        }
        return DatabaseErrorCode.DB_ERROR;
    }

    /**
     * Обходит результат запроса, читая его порциями по {@value #LAZY_FETCH_SIZE}; запрос должен
     * задавать однозначный порядок строк.
     */
    public static <T> Iterator<T> lazyFetchAll(Class<T> cls, Criteria criteria) {
        // The iterator shares criteria with the caller and resets its first and max results on
        // each page, so the caller must not use that Criteria while iterating.
        return new Iterator<T>() {
            private Iterator<T> page = Collections.emptyIterator();
            private int offset;
            private boolean last;

            @Override
            @SuppressWarnings("unchecked")
            public boolean hasNext() {
                // Refills only when the current page is used up and the previous page was full.
                // For example, 2500 rows load pages at offsets 0, 1000 and 2000, and the last page
                // holds 500 rows and sets last. An exact multiple of 1000 costs one extra query
                // that returns no rows.
                if (!page.hasNext() && !last) {
                    final List<T> rows = criteria.setFirstResult(offset).setMaxResults(LAZY_FETCH_SIZE).list();
                    // offset advances by the rows actually returned, so the next page starts right
                    // after them; rows inserted or deleted between pages shift this window.
                    offset += rows.size();
                    last = rows.size() < LAZY_FETCH_SIZE;
                    page = rows.iterator();
                }
                return page.hasNext();
            }

            @Override
            public T next() {
                // Calling hasNext here loads the next page when needed, so next works even without
                // a prior hasNext call.
                if (!hasNext()) {
                    throw new NoSuchElementException(cls.getSimpleName());
                }
                return page.next();
            }
        };
    }
}
