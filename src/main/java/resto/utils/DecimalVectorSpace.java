/*
 * Adds multiplication by a BigDecimal factor to the group operations of AdditiveGroup, and
 * supplies one ready instance whose elements are BigDecimal values themselves. Each arithmetic
 * operation of that instance delegates to the matching BigDecimal method, while hashing and
 * equality both go to DecimalUtils so that the two follow one rule.
 */
package resto.utils;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * Векторное пространство над десятичными числами: группа с умножением на число.
 *
 * @param <T> тип элементов
 */
public interface DecimalVectorSpace<T> extends AdditiveGroup<T> {

    /** Сами числа BigDecimal; равенство без учёта масштаба. */
    DecimalVectorSpace<BigDecimal> DECIMALS = new DecimalVectorSpace<BigDecimal>() {
        @NotNull
        @Override
        public BigDecimal createZero() {
            return BigDecimal.ZERO;
        }

        @Override
        public boolean isZero(BigDecimal value) {
            // signum is used rather than equals(ZERO) because BigDecimal.equals also compares
            // scale, so 0.00 would not equal 0 but still has signum 0.
            return value.signum() == 0;
        }

        @Override
        public int computeHashCode(BigDecimal object) {
            return DecimalUtils.hashCode(object);
        }

        @Override
        public boolean areEqual(BigDecimal item1, BigDecimal item2) {
            return DecimalUtils.areEqual(item1, item2);
        }

        @Override
        public BigDecimal add(BigDecimal item1, BigDecimal item2) {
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
            // The factor is a decimal here too, so this is plain multiplication, and the result
            // scale is the sum of both scales; for example 1.5 times 2.00 gives 3.000.
            return multiplicand.multiply(multiplier);
        }

        @Override
        public String toString() {
            return "DecimalVectorSpace.DECIMALS";
        }
    };

    /**
     * Scales an element by a decimal factor.
     */
    T multiply(T multiplicand, BigDecimal multiplier);
}
