/*
 * Ready-made Aggregator sum instances for BigDecimal and Integer. Both start from zero and skip
 * null values instead of failing.
 */
package resto.utils;

import java.math.BigDecimal;

/**
 * Стандартные свёртки.
 */
public final class Aggregators {
    /** Сумма чисел; null пропускаются. */
    public static final Aggregator<BigDecimal, BigDecimal> SUM_BIG_DECIMAL = new Aggregator<BigDecimal, BigDecimal>() {
        @Override
        public BigDecimal aggregate(BigDecimal result, BigDecimal value) {
            // Example: folding 1.5, null and 2 from ZERO gives 3.5.
            return value == null ? result : result.add(value);
        }

        @Override
        public BigDecimal emptyValue() {
            return BigDecimal.ZERO;
        }
    };

    /** Сумма целых; null пропускаются. */
    public static final Aggregator<Integer, Integer> SUM_INTEGER = new Aggregator<Integer, Integer>() {
        @Override
        public Integer aggregate(Integer result, Integer value) {
            // Uses int arithmetic after unboxing, so a sum above Integer.MAX_VALUE wraps around
            // without an error.
            return value == null ? result : result + value;
        }

        @Override
        public Integer emptyValue() {
            return 0;
        }
    };

    private Aggregators() {
    }
}
