/*
 * Describes a range of values with optional lower and upper bounds, each inclusive or strict, and
 * builds ranges through static factories, complements and intersection. A null bound means that
 * side is unbounded. The private empty subclass marks a range that holds nothing even though its
 * stored bounds may be null or look valid, so the static checks contains, isEmpty and intersection
 * all ask isNothing() before reading bounds. Those checks need Comparable values, while callers
 * such as the tree-based set apply their own comparator to the getters instead. Instances are
 * immutable and compared by value, and the empty subclass never equals a plain range.
 */
package resto.index;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Интервал значений с границами {@code from} и {@code to}; каждая граница может быть строгой
 * или нестрогой, а {@code null} означает отсутствие границы.
 */
public class IntervalCriteria<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final T from;
    private final boolean strictFrom;
    @Nullable
    private final T to;
    private final boolean strictTo;

    public IntervalCriteria(@Nullable T from, boolean strictFrom, @Nullable T to, boolean strictTo) {
        this.from = from;
        this.strictFrom = strictFrom;
        this.to = to;
        this.strictTo = strictTo;
    }

    public IntervalCriteria(@NotNull IntervalCriteria<? extends T> other) {
        this(other.from, other.strictFrom, other.to, other.strictTo);
    }

    @Nullable
    public T getFrom() {
        return from;
    }

    public boolean isStrictFrom() {
        return strictFrom;
    }

    @Nullable
    public T getTo() {
        return to;
    }

    public boolean isStrictTo() {
        return strictTo;
    }

    /**
     * Все значения левее интервала; для интервала без нижней границы — пустой интервал.
     */
    @NotNull
    public IntervalCriteria<T> leftComplement() {
        // With no lower bound nothing lies to the left, so the empty marker is returned; it keeps
        // the upper bound only as stored data, and isNothing() makes every check treat it as
        // empty.
        if (from == null) {
            return new EmptyIntervalCriteria<>(to);
        }
        // The complement flips strictness so a shared bound falls on exactly one side: [5, 10]
        // gives (-inf, 5) and (5, 10] gives (-inf, 5].
        return new IntervalCriteria<>(null, false, from, !strictFrom);
    }

    /**
     * Все значения правее интервала; для интервала без верхней границы — пустой интервал.
     */
    @NotNull
    public IntervalCriteria<T> rightComplement() {
        // Mirror of leftComplement: [1, 7) gives [7, +inf), and a range without an upper bound
        // gives the empty marker.
        if (to == null) {
            return new EmptyIntervalCriteria<>(from);
        }
        return new IntervalCriteria<>(to, !strictTo, null, false);
    }

    /**
     * Заведомо пустой интервал (дополнение неограниченного с этой стороны интервала).
     */
    boolean isNothing() {
        // Returns false here and true in the private empty subclass; reversed bounds such as [7,
        // 3] do not make it true, and isEmpty checks those separately.
        return false;
    }

    @NotNull
    public static <T> IntervalCriteria<T> all() {
        return new IntervalCriteria<>(null, false, null, false);
    }

    @NotNull
    public static <T> IntervalCriteria<T> point(@NotNull T value) {
        // A single point is the inclusive range [value, value].
        return new IntervalCriteria<>(value, false, value, false);
    }

    @NotNull
    public static <T> IntervalCriteria<T> greaterThan(@Nullable T from) {
        // The one-argument form is strict, so greaterThan(3) is (3, +inf); a null argument gives a
        // range with no bounds at all.
        return new IntervalCriteria<>(from, true, null, false);
    }

    @NotNull
    public static <T> IntervalCriteria<T> greaterThan(@Nullable T from, boolean strict) {
        return new IntervalCriteria<>(from, strict, null, false);
    }

    @NotNull
    public static <T> IntervalCriteria<T> greaterOrEqualsThan(@Nullable T from) {
        return new IntervalCriteria<>(from, false, null, false);
    }

    @NotNull
    public static <T> IntervalCriteria<T> lessThan(@Nullable T to) {
        // Likewise lessThan(3) is (-inf, 3), while lessOrEqualsThan(3) is (-inf, 3].
        return new IntervalCriteria<>(null, false, to, true);
    }

    @NotNull
    public static <T> IntervalCriteria<T> lessThan(@Nullable T to, boolean strict) {
        return new IntervalCriteria<>(null, false, to, strict);
    }

    @NotNull
    public static <T> IntervalCriteria<T> lessOrEqualsThan(@Nullable T to) {
        return new IntervalCriteria<>(null, false, to, false);
    }

    /** [from, to] */
    @NotNull
    public static <T> IntervalCriteria<T> betweenInclusive(@Nullable T from, @Nullable T to) {
        return new IntervalCriteria<>(from, false, to, false);
    }

    /** (from, to) */
    @NotNull
    public static <T> IntervalCriteria<T> betweenExclusive(@Nullable T from, @Nullable T to) {
        return new IntervalCriteria<>(from, true, to, true);
    }

    /** [from, to) */
    @NotNull
    public static <T> IntervalCriteria<T> betweenIncludingLower(@Nullable T from, @Nullable T to) {
        return new IntervalCriteria<>(from, false, to, true);
    }

    /** (from, to] */
    @NotNull
    public static <T> IntervalCriteria<T> betweenIncludingHigher(@Nullable T from, @Nullable T to) {
        return new IntervalCriteria<>(from, true, to, false);
    }

    /**
     * Попадает ли значение в интервал (в естественном порядке, {@code null} больше любого значения).
     */
    public static <T extends Comparable<? super T>> boolean contains(@NotNull IntervalCriteria<T> criteria, @Nullable T value) {
        if (criteria.isNothing()) {
            return false;
        }
        // A null value ranks above every value, so it fits only when there is no upper bound; the
        // lower bound plays no part.
        if (value == null) {
            return criteria.to == null;
        }
        if (criteria.from != null) {
            // With from = 5 and a strict lower bound, value 5 gives c = 0 and is rejected, while
            // value 6 gives c < 0 and goes on to the upper check.
            int c = criteria.from.compareTo(value);
            if (c > 0 || (c == 0 && criteria.strictFrom)) {
                return false;
            }
        }
        if (criteria.to != null) {
            int c = value.compareTo(criteria.to);
            // With to = 10, value 10 passes only when the upper bound is inclusive.
            return c < 0 || (c == 0 && !criteria.strictTo);
        }
        return true;
    }

    /**
     * Пуст ли интервал: нижняя граница больше верхней либо равна ей при строгой хотя бы одной из них.
     */
    public static <T extends Comparable<? super T>> boolean isEmpty(@NotNull IntervalCriteria<T> criteria) {
        if (criteria.isNothing()) {
            return true;
        }
        // A missing bound on either side leaves a non-empty range, such as [5, +inf).
        if (criteria.from == null || criteria.to == null) {
            return false;
        }
        int c = criteria.from.compareTo(criteria.to);
        // Examples: [5, 5] is not empty, [5, 5) and (5, 5] are empty, and [6, 5] is empty.
        return c > 0 || (c == 0 && (criteria.strictFrom || criteria.strictTo));
    }

    /**
     * Пересечение двух интервалов.
     */
    @NotNull
    public static <T extends Comparable<? super T>> IntervalCriteria<T> intersection(@NotNull IntervalCriteria<T> a,
                                                                                    @NotNull IntervalCriteria<T> b) {
        if (a.isNothing()) {
            return a;
        }
        if (b.isNothing()) {
            return b;
        }
        T from;
        boolean strictFrom;
        // The higher lower bound wins, and a null lower bound in a yields to whatever b has,
        // itself possibly null; [3 and (5 give (5.
        if (a.from == null || (b.from != null && b.from.compareTo(a.from) > 0)) {
            from = b.from;
            strictFrom = b.strictFrom;
        } else if (b.from == null || a.from.compareTo(b.from) > 0) {
            from = a.from;
            strictFrom = a.strictFrom;
        } else {
            // On equal lower bounds the result is strict if either input is, so [5 and (5 give (5.
            from = a.from;
            strictFrom = a.strictFrom || b.strictFrom;
        }
        T to;
        boolean strictTo;
        // Symmetrically, the lower upper bound wins, a null one yields, and equal upper bounds are
        // strict if either input is.
        if (a.to == null || (b.to != null && b.to.compareTo(a.to) < 0)) {
            to = b.to;
            strictTo = b.strictTo;
        } else if (b.to == null || a.to.compareTo(b.to) < 0) {
            to = a.to;
            strictTo = a.strictTo;
        } else {
            to = a.to;
            strictTo = a.strictTo || b.strictTo;
        }
        // The result may have reversed bounds such as [7, 3] rather than being the empty marker,
        // so callers test it with isEmpty.
        return new IntervalCriteria<>(from, strictFrom, to, strictTo);
    }

    /**
     * Пересекаются ли интервалы.
     */
    public static <T extends Comparable<? super T>> boolean intersects(@NotNull IntervalCriteria<T> a, @NotNull IntervalCriteria<T> b) {
        // Example: [1, 5] and [5, 9] meet at [5, 5], which is not empty, while [1, 5) and [5, 9]
        // give [5, 5), which is empty.
        return !isEmpty(intersection(a, b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing exact classes keeps the empty marker unequal to a plain range with the same
        // stored bounds.
        if (o == null || getClass() != o.getClass())
            return false;
        IntervalCriteria<?> that = (IntervalCriteria<?>) o;
        return strictFrom == that.strictFrom && strictTo == that.strictTo
                && Objects.equals(from, that.from) && Objects.equals(to, that.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, strictFrom, to, strictTo);
    }

    @Override
    public String toString() {
        // Example: greaterThan(3) prints as (3, +inf], and betweenIncludingLower(1, 7) as [1, 7).
        return (strictFrom ? "(" : "[") + (from == null ? "-inf" : from) + ", "
                + (to == null ? "+inf" : to) + (strictTo ? ")" : "]");
    }

    /**
     * Пустой интервал (дополнение неограниченного интервала).
     */
    private static final class EmptyIntervalCriteria<T> extends IntervalCriteria<T> {
        private static final long serialVersionUID = 1L;

        private EmptyIntervalCriteria(@Nullable T bound) {
            // Both bounds are set to the same value and made strict, so when the bound is not null
            // even a bare bound comparison sees an empty range; the bound may also be null.
            super(bound, true, bound, true);
        }

        @Override
        boolean isNothing() {
            return true;
        }

        @Override
        public String toString() {
            return "(empty)";
        }
    }
}
