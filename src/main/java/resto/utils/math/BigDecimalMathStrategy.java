/*
 * Rounds every result to one fixed scale with one rounding mode, HALF_UP unless another is given.
 * multiply rounds the exact product, divide rounds during division, and percent builds on divide.
 */
package resto.utils.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;

/**
 * Арифметика {@link BigDecimal} с округлением до заданного числа знаков после запятой.
 */
public class BigDecimalMathStrategy implements MathStrategy<BigDecimal> {

    public static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final int scale;
    @NotNull
    private final RoundingMode roundingMode;

    public BigDecimalMathStrategy(int scale) {
        this(scale, DEFAULT_ROUNDING_MODE);
    }

    public BigDecimalMathStrategy(int scale, @NotNull RoundingMode roundingMode) {
        this.scale = scale;
        this.roundingMode = roundingMode;
    }

    public int getScale() {
        return scale;
    }

    @NotNull
    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    @NotNull
    @Override
    public BigDecimal round(@NotNull BigDecimal value) {
        // setScale can round. With scale 2 and HALF_UP, 2.345 becomes 2.35 and 2.344 becomes 2.34.
        return value.setScale(scale, roundingMode);
    }

    @NotNull
    @Override
    public BigDecimal multiply(@NotNull BigDecimal multiplicand, @NotNull BigDecimal multiplier) {
        return round(multiplicand.multiply(multiplier));
    }

    @NotNull
    @Override
    public BigDecimal divide(@NotNull BigDecimal dividend, @NotNull BigDecimal divisor) {
        // Giving divide a scale and mode avoids the ArithmeticException that exact division throws
        // for non-terminating quotients. With scale 2, 1/3 gives 0.33. A zero divisor still
        // throws.
        return dividend.divide(divisor, scale, roundingMode);
    }

    @NotNull
    @Override
    public BigDecimal percent(@NotNull BigDecimal total, @NotNull BigDecimal part) {
        // total is the divisor and part the numerator. With scale 2, total 3 and part 1 give 100/3
        // = 33.33.
        return divide(part.multiply(HUNDRED), total);
    }

    @Override
    public String toString() {
        return "BigDecimalMathStrategy(" + scale + ", " + roundingMode + ")";
    }
}
