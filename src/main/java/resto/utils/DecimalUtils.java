/*
 * BigDecimal helpers. They compare by value regardless of scale and hash consistently with that
 * comparison. They also handle nulls, sum collections, and split totals into parts that add up
 * exactly by giving the rounding remainder to one part. Rounding-sensitive operations use one of
 * the shared MathStrategy instances. The money strategy is a DynamicMathStrategy that delegates to
 * a replaceable inner strategy, so code holding MATH_MONEY_STRATEGY picks up a new strategy after
 * initialize or refreshStrategy.
 */
package resto.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.math.BigDecimalMathStrategy;
import resto.utils.math.Decimal;
import resto.utils.math.MathStrategy;

/**
 * Работа с десятичными числами: сравнение без учёта масштаба, суммы, распределения, стратегии округления.
 */
public final class DecimalUtils {
    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** Строка из одних цифр. */
    public static final Pattern PATTERN_NUMBER = Pattern.compile("\\d+");

    /** Порядок чисел, в котором null меньше любого числа. */
    public static final Ordering<BigDecimal> NULL_FIRST_ORDERING = Ordering.<BigDecimal>natural().nullsFirst();

    /** Цены и прочие расчётные величины. */
    public static final BigDecimalMathStrategy DEFAULT_DECIMAL_STRATEGY = new BigDecimalMathStrategy(9);
    /** Количества. */
    public static final BigDecimalMathStrategy MATH_AMOUNT_STRATEGY = new BigDecimalMathStrategy(9);
    /** Количества в техкартах. */
    public static final BigDecimalMathStrategy MATH_ASSEMBLY_CHART_STRATEGY = new BigDecimalMathStrategy(9);

    /**
     * Uses this two-argument strategy until initialize is called with a supplier.
     */
    private static final DynamicMathStrategy DYNAMIC_MATH_MONEY_STRATEGY = new DynamicMathStrategy(new BigDecimalMathStrategy(2));
    /** Деньги; точность берётся из настроек корпорации. */
    public static final MathStrategy<BigDecimal> MATH_MONEY_STRATEGY = DYNAMIC_MATH_MONEY_STRATEGY;

    private DecimalUtils() {
    }

    @NotNull
    public static DynamicMathStrategy getDynamicMathMoneyStrategy() {
        return DYNAMIC_MATH_MONEY_STRATEGY;
    }

    /** Сравнение по значению (1.0 равно 1.00), null равен только null. */
    public static boolean areEqual(@Nullable BigDecimal a, @Nullable BigDecimal b) {
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

    /** Сравнение после округления обоих чисел до scale знаков после запятой. */
    public static boolean areEqual(@Nullable BigDecimal a, @Nullable BigDecimal b, int scale) {
        // Rounds HALF_UP before comparing: at scale 2, 1.005 and 1.01 both become 1.01 and are
        // equal.
        return a == null ? b == null
                : b != null && a.setScale(scale, RoundingMode.HALF_UP).compareTo(b.setScale(scale, RoundingMode.HALF_UP)) == 0;
    }

    public static boolean areEqual(double a, double b) {
        return Double.compare(a, b) == 0;
    }

    public static boolean areEqual(@Nullable Decimal a, @Nullable Decimal b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Хэш, согласованный с {@link #areEqual(BigDecimal, BigDecimal)}. */
    public static int hashCode(@Nullable BigDecimal value) {
        // Stripping zeros gives 1.0 and 1.00 the same hash, matching areEqual.
        return value == null ? 0 : value.stripTrailingZeros().hashCode();
    }

    /** Число без незначащих нулей; любой ноль даёт {@link BigDecimal#ZERO}. */
    @NotNull
    public static BigDecimal stripTrailingZeros(@NotNull BigDecimal value) {
        // The signum check guarantees that every zero, whatever its scale, comes back as
        // BigDecimal.ZERO.
        return value.signum() == 0 ? BigDecimal.ZERO : value.stripTrailingZeros();
    }

    @NotNull
    public static BigDecimal guardNulls(@Nullable BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @NotNull
    public static Decimal guardNulls(@Nullable Decimal value) {
        return value == null ? Decimal.ZERO : value;
    }

    @Contract("null -> null; !null -> !null")
    public static BigDecimal toBigDecimal(@Nullable Decimal value) {
        return value == null ? null : value.toBigDecimal();
    }

    @NotNull
    public static BigDecimal newBigDecimal(@NotNull String value) {
        return new BigDecimal(value.trim());
    }

    @Contract("null -> null; !null -> !null")
    public static BigDecimal nullSafeNegate(@Nullable BigDecimal value) {
        return value == null ? null : value.negate();
    }

    @Contract("null -> null; !null -> !null")
    public static Decimal nullSafeNegate(@Nullable Decimal value) {
        return value == null ? null : value.negate();
    }

    public static boolean isZero(@NotNull BigDecimal value) {
        return value.signum() == 0;
    }

    public static boolean isNullOrZero(@Nullable BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNotNullAndNegative(@Nullable BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    public static boolean isNotNullAndPositive(@Nullable BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    /** Целое ли количество (без дробной части). */
    public static boolean isAmountInteger(@NotNull BigDecimal amount) {
        // Example: 100 strips to 1E+2 with scale -2, so it is an integer. 1.50 strips to 1.5 with
        // scale 1, so it is not.
        return amount.signum() == 0 || amount.stripTrailingZeros().scale() <= 0;
    }

    /** Сумма значений; null считается нулём. */
    @NotNull
    public static <T> BigDecimal sum(@NotNull Iterable<? extends T> items, @NotNull Function<? super T, BigDecimal> function) {
        // An empty collection or all-null values give ZERO. safeSumNullable below returns null in
        // that case instead.
        BigDecimal result = BigDecimal.ZERO;
        for (T item : items) {
            result = result.add(guardNulls(function.apply(item)));
        }
        return result;
    }

    /** Сумма непустых значений; пусто, если таких нет. */
    @NotNull
    public static <T> Optional<BigDecimal> safeSum(@NotNull Iterable<? extends T> items,
                                                   @NotNull java.util.function.Function<? super T, BigDecimal> function) {
        return Optional.ofNullable(safeSumNullable(items, function));
    }

    /** Сумма непустых значений; null, если таких нет. */
    @Nullable
    public static <T> BigDecimal safeSumNullable(@NotNull Iterable<? extends T> items,
                                                 @NotNull java.util.function.Function<? super T, BigDecimal> function) {
        BigDecimal result = null;
        for (T item : items) {
            BigDecimal value = function.apply(item);
            if (value != null) {
                result = result == null ? value : result.add(value);
            }
        }
        return result;
    }

    /**
     * Делит total пропорционально весам с денежным округлением; части в сумме дают total.
     * Если все веса нулевые, total делится поровну.
     */
    @NotNull
    public static BigDecimal[] distributeUniformly(@NotNull BigDecimal[] weights, @NotNull BigDecimal total) {
        // Note the argument order: this forwards to distributeProportionally with weights and
        // total swapped and the money strategy.
        return distributeProportionally(total, weights, MATH_MONEY_STRATEGY);
    }

    /**
     * Делит total пропорционально весам (null - нулевой вес) с округлением по стратегии; ошибка округления
     * добавляется к части с наибольшим по модулю весом, так что части в сумме дают total.
     */
    @NotNull
    public static BigDecimal[] distributeProportionally(@NotNull BigDecimal total, @NotNull BigDecimal[] weights,
                                                        @NotNull MathStrategy<BigDecimal> strategy) {
        BigDecimal[] result = new BigDecimal[weights.length];
        if (weights.length == 0) {
            return result;
        }
        BigDecimal weightsSum = BigDecimal.ZERO;
        int maxIndex = 0;
        for (int i = 0; i < weights.length; i++) {
            BigDecimal weight = guardNulls(weights[i]);
            weightsSum = weightsSum.add(weight);
            // Strict comparison keeps the earliest index when several weights share the largest
            // absolute value. A null weight counts as zero.
            if (weight.abs().compareTo(guardNulls(weights[maxIndex]).abs()) > 0) {
                maxIndex = i;
            }
        }
        BigDecimal distributed = BigDecimal.ZERO;
        for (int i = 0; i < weights.length; i++) {
            // When the weights sum to zero, including all-zero or cancelling weights, each part is
            // total divided by the count instead of dividing by zero.
            result[i] = weightsSum.signum() == 0
                    ? strategy.divide(total, BigDecimal.valueOf(weights.length))
                    : strategy.divide(total.multiply(guardNulls(weights[i])), weightsSum);
            distributed = distributed.add(result[i]);
        }
        // Example: total 10 with weights 1, 1, 1. If each division rounds to 3.33, then 0.01 is
        // left over and goes to index 0, giving 3.34, 3.33, 3.33 with a sum of exactly 10.
        result[maxIndex] = result[maxIndex].add(total.subtract(distributed));
        return result;
    }

    /**
     * Делит amount в отношении part / whole: первая часть - доля part, вторая - остаток.
     */
    @NotNull
    public static BigDecimal[] split(@NotNull BigDecimal amount, @NotNull BigDecimal part, @NotNull BigDecimal whole) {
        BigDecimal first = MATH_AMOUNT_STRATEGY.divide(amount.multiply(part), whole);
        // The second part is computed by subtraction, so the two parts always add up exactly to
        // amount.
        return new BigDecimal[]{first, amount.subtract(first)};
    }

    /** Делит amount на partsCount равных частей; остаток от округления достаётся первой части. */
    @NotNull
    public static BigDecimal[] splitEvenly(@NotNull BigDecimal amount, int partsCount) {
        // partsCount must be at least 1, since result[0] is always written.
        BigDecimal[] result = new BigDecimal[partsCount];
        BigDecimal part = MATH_AMOUNT_STRATEGY.divide(amount, BigDecimal.valueOf(partsCount));
        for (int i = 1; i < partsCount; i++) {
            result[i] = part;
        }
        // Example: amount 10 in 3 parts, with each division giving 3.33: the parts are 3.34, 3.33
        // and 3.33.
        result[0] = amount.subtract(part.multiply(BigDecimal.valueOf(partsCount - 1)));
        return result;
    }

    @NotNull
    public static String formatSum(@Nullable BigDecimal sum) {
        // Rounds with the current money strategy, and toPlainString avoids exponent notation.
        return sum == null ? "" : MATH_MONEY_STRATEGY.round(sum).toPlainString();
    }

    @NotNull
    public static String formatAmount(@Nullable BigDecimal amount) {
        return amount == null ? "" : strip(amount);
    }

    @NotNull
    public static String formatPercent(@Nullable BigDecimal percent) {
        return percent == null ? "" : strip(percent);
    }

    private static String strip(BigDecimal value) {
        // Example: 1.500 prints as 1.5, and 100 prints as 100 rather than 1E+2.
        return stripTrailingZeros(value).toPlainString();
    }

    /**
     * Стратегия, которая делегирует другой и может быть заменена при смене настроек точности.
     */
    public static final class DynamicMathStrategy implements MathStrategy<BigDecimal> {
        /**
         * volatile, so a strategy replaced by refreshStrategy becomes visible to calls on other
         * threads.
         */
        @NotNull
        private volatile MathStrategy<BigDecimal> strategy;
        @Nullable
        private volatile Supplier<? extends MathStrategy<BigDecimal>> supplier;

        private DynamicMathStrategy(@NotNull MathStrategy<BigDecimal> strategy) {
            this.strategy = strategy;
        }

        /** Запоминает источник стратегии и сразу берёт из него стратегию. */
        public void initialize(@NotNull Supplier<? extends MathStrategy<BigDecimal>> supplier) {
            this.supplier = supplier;
            refreshStrategy();
        }

        /** Заново берёт стратегию из источника (если он задан). */
        public void refreshStrategy() {
            // Reads the volatile supplier once, so the null check and the call use the same value.
            Supplier<? extends MathStrategy<BigDecimal>> s = supplier;
            if (s != null) {
                // If the supplier has not been set, the current strategy stays as it is.
                strategy = s.get();
            }
        }

        @NotNull
        @Override
        public BigDecimal round(@NotNull BigDecimal value) {
            return strategy.round(value);
        }

        @NotNull
        @Override
        public BigDecimal multiply(@NotNull BigDecimal multiplicand, @NotNull BigDecimal multiplier) {
            return strategy.multiply(multiplicand, multiplier);
        }

        @NotNull
        @Override
        public BigDecimal divide(@NotNull BigDecimal dividend, @NotNull BigDecimal divisor) {
            return strategy.divide(dividend, divisor);
        }

        @NotNull
        @Override
        public BigDecimal percent(@NotNull BigDecimal total, @NotNull BigDecimal part) {
            return strategy.percent(total, part);
        }

        @Override
        public String toString() {
            return "DynamicMathStrategy(" + strategy + ")";
        }
    }
}
