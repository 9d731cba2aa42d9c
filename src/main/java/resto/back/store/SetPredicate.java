/*
 * Represents a predicate over values of T as a set plus an inverse flag: without inversion it
 * accepts members of the set, and with inversion it accepts everything outside it. not, and and or
 * each return a new predicate. An empty set gives the constants NONE (accepts nothing) and ANY
 * (accepts everything), which isAlwaysFalse and isAlwaysTrue detect, either outright or for a
 * given collection of candidates.
 */
package resto.back.store;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.collect.CollectionsUtil;

public class SetPredicate<T> {

    private final Set<T> set;
    private final boolean inverse;

    @NotNull
    public static <T> SetPredicate<T> newInstance(@NotNull final Set<T> set, final boolean inverse) {
        // An empty set collapses to the shared ANY or NONE constant; otherwise the set is copied
        // into a new HashSet, so later changes to the caller's set do not alter the predicate.
        if (set.isEmpty()) {
            return inverse ? getAny() : getNone();
        } else {
            return new SetPredicate<>(new HashSet<>(set), inverse);
        }
    }

    protected SetPredicate() {
        this.set = null;
        this.inverse = false;
    }

    private SetPredicate(final Set<T> set, final boolean inverse) {
        this.set = set;
        this.inverse = inverse;
    }

    public boolean isSatisfiedBy(@Nullable final T object) {
        // Null is never treated as a member, so only an inverted predicate accepts it.
        if (object == null) {
            return inverse;
        } else {
            // XOR flips membership when inverted: with set {a}, the plain predicate accepts a and
            // rejects b, and the inverted one does the reverse.
            return inverse ^ set.contains(object);
        }
    }

    public boolean isInverse() {
        return inverse;
    }

    public Set<T> getSet() {
        return Collections.unmodifiableSet(set);
    }

    public boolean isAlwaysFalse() {
        return !inverse && set.isEmpty();
    }

    public boolean isAlwaysTrue() {
        return inverse && set.isEmpty();
    }

    /**
     * True when no element can be accepted: for an exclusion, all elements are in the set; for an
     * inclusion, none of them is.
     */
    public boolean isAlwaysFalse(final Collection<? extends T> elements) {
        return (inverse && CollectionsUtil.containsAll(set, elements))
                || (!inverse && !CollectionsUtil.containsAny(set, elements));
    }

    public boolean isAlwaysTrue(final Collection<? extends T> elements) {
        return (inverse && !CollectionsUtil.containsAny(set, elements))
                || (!inverse && CollectionsUtil.containsAll(set, elements));
    }

    /**
     * The result shares this predicate's set instead of copying it.
     */
    public SetPredicate<T> not() {
        return new SetPredicate<T>(set, !inverse);
    }

    public SetPredicate<T> or(final SetPredicate<T> other) {
        // Uses De Morgan's law, A or B = not(not A and not B), so only and needs the set logic.
        return not().and(other.not()).not();
    }

    /**
     * There are four cases. Include A and include B keeps A∩B. Include A and exclude B keeps A
     * minus B. Exclude A and include B keeps B minus A. Exclude A and exclude B excludes A∪B. The
     * result is inverted only when both inputs are; for example anyOf(1,2).and(anyExcept(2)) gives
     * INCLUDING 1.
     */
    public SetPredicate<T> and(final SetPredicate<T> other) {
        final HashSet<T> resultSet = new HashSet<>();
        if (!inverse) {
            resultSet.addAll(this.set);
            if (!other.inverse) {
                resultSet.retainAll(other.set);
            } else {
                resultSet.removeAll(other.set);
            }
        } else {
            resultSet.addAll(other.set);
            if (!other.inverse) {
                resultSet.removeAll(this.set);
            } else {
                resultSet.addAll(this.set);
            }
        }
        return new SetPredicate<T>(resultSet, inverse && other.inverse);
    }

    public static <T> SetPredicate<T> singleton(final T element) {
        return new SetPredicate<T>(Collections.singleton(element), false);
    }

    @SafeVarargs
    public static <T> SetPredicate<T> anyOf(final T... elements) {
        return new SetPredicate<T>(Sets.newHashSet(elements), false);
    }

    @SafeVarargs
    public static <T> SetPredicate<T> anyExcept(final T... elements) {
        return new SetPredicate<T>(Sets.newHashSet(elements), true);
    }

    private static final SetPredicate ANY = new SetPredicate<>(Collections.emptySet(), true);
    private static final SetPredicate NONE = new SetPredicate<>(Collections.emptySet(), false);

    public static <T> SetPredicate<T> getAny() {
        return ANY;
    }

    public static <T> SetPredicate<T> getNone() {
        return NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SetPredicate)) return false;

        SetPredicate that = (SetPredicate) o;

        return (inverse == that.inverse && set.equals(that.set));
    }

    @Override
    public int hashCode() {
        int result = set != null ? set.hashCode() : 0;
        result = 31 * result + (inverse ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SetPredicate[");
        // The constant cases are checked first, so empty sets print as NONE or ANY rather than an
        // empty list.
        if (isAlwaysFalse()) {
            sb.append("NONE");
        } else if (isAlwaysTrue()) {
            sb.append("ANY");
        } else {
            sb.append(inverse ? "EXCLUDING: " : "INCLUDING: ");
            sb.append(Joiner.on(", ").join(Iterables.transform(set, Functions.toStringFunction())));
        }
        sb.append("]");
        return sb.toString();
    }
}
