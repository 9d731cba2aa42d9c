/*
 * Wraps a BigDecimal in an immutable Number whose equality, hashing and ordering go by numeric
 * value, ignoring scale. Every arithmetic method returns a new instance through valueOf, which
 * maps any zero to the shared ZERO constant. Non-zero values keep the scale produced by the
 * BigDecimal operation.
 */
package resto.utils.math;

import java.math.BigDecimal;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Неизменяемое десятичное число для хранимых сумм и количеств (в БД через DecimalType).
 * Равенство числовое: 1.0 и 1.00 равны.
 */
public final class Decimal extends Number implements Comparable<Decimal> {

    private static final long serialVersionUID = 1L;

    /**
     * This instance is returned by valueOf for every zero, whatever its scale.
     */
    public static final Decimal ZERO = new Decimal(BigDecimal.ZERO);

    @NotNull
    private final BigDecimal value;

    private Decimal(@NotNull BigDecimal value) {
        this.value = value;
    }

    /**
     * @return число для value, null для null
     */
    @Contract("null -> null; !null -> !null")
    public static Decimal valueOf(@Nullable BigDecimal value) {
        if (value == null) {
            return null;
        }
        // A zero of any scale, such as 0 or 0.00, collapses to ZERO. A null input stays null, as
        // the @Contract declares.
        return value.signum() == 0 ? ZERO : new Decimal(value);
    }

    @NotNull
    public static Decimal valueOf(long value) {
        return valueOf(BigDecimal.valueOf(value));
    }

    /**
     * Предикат для валидатора: объект - Decimal, по модулю не меньший maxValue.
     */
    @NotNull
    public static Predicate<Object> getPredicateForValidator(double maxValue) {
        // The comparison goes through double. With maxValue 100, both -100.5 and 100 match, while
        // null and non-Decimal objects give false.
        return o -> o instanceof Decimal && Math.abs(((Decimal) o).doubleValue()) >= maxValue;
    }

    @NotNull
    public BigDecimal toBigDecimal() {
        return value;
    }

    @NotNull
    public Decimal add(@NotNull Decimal that) {
        return valueOf(value.add(that.value));
    }

    @NotNull
    public Decimal subtract(@NotNull Decimal that) {
        return valueOf(value.subtract(that.value));
    }

    @NotNull
    public Decimal multiply(@NotNull BigDecimal multiplier) {
        return valueOf(value.multiply(multiplier));
    }

    @NotNull
    public Decimal negate() {
        return valueOf(value.negate());
    }

    public int signum() {
        return value.signum();
    }

    @Override
    public int compareTo(@NotNull Decimal that) {
        return value.compareTo(that.value);
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        // compareTo ignores scale, so 1.0 and 1.00 are equal here, though BigDecimal.equals would
        // say they differ.
        return this == o || o instanceof Decimal && value.compareTo(((Decimal) o).value) == 0;
    }

    @Override
    public int hashCode() {
        // stripTrailingZeros turns 1.0 and 1.00 into the same unscaled value and scale, so values
        // that are equal under equals share a hash code.
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        // toPlainString never uses exponent notation, so 1E+3 prints as 1000.
        return value.toPlainString();
    }
}
