/*
 * Holds two nullable values with value-based equality and a "(first, second)" text form; values
 * are set only by the constructors and read either through plain getters, which may return null,
 * or strict getters, which reject null.
 */
package resto.utils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Пара значений; передаётся клиенту как XML.
 */
@DataClass
public class Pair<F, S> {
    @Nullable
    private F first;
    @Nullable
    private S second;

    /**
     * Leaves both values null.
     */
    @ConstructorWithoutArgs
    protected Pair() {
    }

    public Pair(@Nullable F first, @Nullable S second) {
        this.first = first;
        this.second = second;
    }

    @NotNull
    public static <F, S> Pair<F, S> create(@Nullable F first, @Nullable S second) {
        return new Pair<>(first, second);
    }

    @Nullable
    public F getFirst() {
        return first;
    }

    @Nullable
    public S getSecond() {
        return second;
    }

    /**
     * Throws NullPointerException with the message "first" when the value is null, so callers can
     * use the result without their own null check.
     */
    @NotNull
    public F getFirstStrict() {
        return Objects.requireNonNull(first, "first");
    }

    @NotNull
    public S getSecondStrict() {
        return Objects.requireNonNull(second, "second");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof means an instance of a subclass never equals a plain
        // Pair, even with the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // Nulls print as text, e.g. "(1, null)".
        return "(" + first + ", " + second + ")";
    }
}
