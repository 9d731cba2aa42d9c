package resto.utils.math;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.utils.DecimalVectorSpace;

/**
 * Пространство BigDecimal с приближённым сравнением: числа равны, если отличаются
 * не более чем на tolerance единиц последнего из scale знаков после запятой.
 */
public class ApproximateBigDecimalVectorSpace implements DecimalVectorSpace<BigDecimal> {

    @NotNull
    private final BigDecimal maxDifference;

    public ApproximateBigDecimalVectorSpace(int scale, int tolerance) {
        // Example: scale 2 and tolerance 1 give 0.01. Then 1.005 equals 1.014 (difference 0.009),
        // while 1.00 and 1.02 differ.
        this.maxDifference = BigDecimal.valueOf(tolerance, scale);
    }

    @NotNull
    @Override
    public BigDecimal createZero() {
        // An exact zero with scale 0, independent of the configured scale.
        return BigDecimal.ZERO;
    }

    @Override
    public boolean isZero(BigDecimal value) {
        // The bound is inclusive: a difference of exactly maxDifference still counts as zero. With
        // a negative tolerance, nothing counts as zero, not even 0.
        return value.abs().compareTo(maxDifference) <= 0;
    }

    /**
     * Приближённое равенство не транзитивно, поэтому согласованный с ним хэш-код один для всех чисел.
     */
    @Override
    public int computeHashCode(BigDecimal object) {
        // A constant hash makes every value collide, so hash-based collections keyed by this space
        // fall back to comparing entries one by one.
        return 0;
    }

    @Override
    public boolean areEqual(BigDecimal item1, BigDecimal item2) {
        return isZero(item1.subtract(item2));
    }

    @Override
    public BigDecimal add(BigDecimal item1, BigDecimal item2) {
        // Arithmetic is exact; the tolerance applies only to isZero and areEqual.
        return item1.add(item2);
    }

    @Override
    public BigDecimal subtract(BigDecimal minuend, BigDecimal subtrahend) {
        return minuend.subtract(subtrahend);
    }

    @Override
    public BigDecimal negate(BigDecimal value) {
        return value.negate();
    }

    @Override
    public BigDecimal multiply(BigDecimal multiplicand, BigDecimal multiplier) {
        return multiplicand.multiply(multiplier);
    }
}
