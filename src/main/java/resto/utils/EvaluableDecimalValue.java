/*
 * Carries a decimal amount with a flag marking it as an estimate, and keeps that flag through
 * arithmetic. A sum is flagged when any operand is, and a product by a plain number keeps the
 * value's flag. Each operation returns a new object and leaves its operands unchanged. Equality
 * and hashing combine the flag with DecimalUtils on the amount, and toString marks flagged values
 * with a leading tilde.
 */
package resto.utils;

import java.math.BigDecimal;

import com.google.common.base.Function;
import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Число с признаком оценочности: оценочное значение получено не из фактических данных
 * (например, по оценочной закупочной цене).
 */
@DataClass
public class EvaluableDecimalValue {
    /** Точный ноль. */
    public static final EvaluableDecimalValue ZERO = new EvaluableDecimalValue(BigDecimal.ZERO, false);
    /** Оценочный ноль. */
    public static final EvaluableDecimalValue EVAL_ZERO = new EvaluableDecimalValue(BigDecimal.ZERO, true);

    /**
     * Wraps a decimal as a non-estimated value through the one-argument constructor.
     */
    public static final Function<BigDecimal, EvaluableDecimalValue> FUNCTION_FROM_DECIMAL = EvaluableDecimalValue::new;

    @NotNull
    private BigDecimal value;
    private boolean evaluative;

    /**
     * Marked with ConstructorWithoutArgs; it starts from an exact zero, the same state as ZERO.
     */
    @ConstructorWithoutArgs
    protected EvaluableDecimalValue() {
        this(BigDecimal.ZERO, false);
    }

    public EvaluableDecimalValue(@NotNull BigDecimal value) {
        this(value, false);
    }

    public EvaluableDecimalValue(@NotNull BigDecimal value, boolean evaluative) {
        this.value = value;
        this.evaluative = evaluative;
    }

    @NotNull
    public BigDecimal toBigDecimal() {
        return value;
    }

    public boolean isEvaluative() {
        return evaluative;
    }

    /** Сумма; оценочна, если оценочно хотя бы одно слагаемое. */
    @NotNull
    public EvaluableDecimalValue add(@NotNull EvaluableDecimalValue other) {
        // For example, ~2 plus 3 gives ~5, and 2 plus 3 gives 5.
        return new EvaluableDecimalValue(value.add(other.value), evaluative || other.evaluative);
    }

    @NotNull
    public EvaluableDecimalValue multiply(@NotNull BigDecimal multiplier) {
        return new EvaluableDecimalValue(value.multiply(multiplier), evaluative);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EvaluableDecimalValue)) {
            return false;
        }
        EvaluableDecimalValue that = (EvaluableDecimalValue) o;
        return evaluative == that.evaluative && DecimalUtils.areEqual(value, that.value);
    }

    @Override
    public int hashCode() {
        // Mixes the flag into the amount hash, so 5 and ~5, which are unequal, usually hash apart.
        // The amount hash comes from DecimalUtils to agree with the areEqual test in equals.
        return 31 * DecimalUtils.hashCode(value) + Boolean.hashCode(evaluative);
    }

    @Override
    public String toString() {
        // toPlainString avoids exponent notation, so an estimated 1E+3 prints as ~1000.
        return evaluative ? "~" + value.toPlainString() : value.toPlainString();
    }
}
