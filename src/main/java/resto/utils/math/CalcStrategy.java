package resto.utils.math;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * Способ расчёта значения по базе и параметру (сумме или коэффициенту).
 */
public enum CalcStrategy {
    /** Значение равно параметру, база не учитывается. */
    ABSOLUTE {
        @NotNull
        @Override
        public BigDecimal calc(@NotNull BigDecimal base, @NotNull BigDecimal value) {
            return value;
        }
    },
    /** База, умноженная на параметр. */
    RATE {
        @NotNull
        @Override
        public BigDecimal calc(@NotNull BigDecimal base, @NotNull BigDecimal value) {
            // The product is not rounded, and its scale is the sum of both scales. Example: 10.00
            // * 0.15 = 1.5000.
            return base.multiply(value);
        }
    },
    /** Значение равно базе, параметр не учитывается. */
    BASE {
        @NotNull
        @Override
        public BigDecimal calc(@NotNull BigDecimal base, @NotNull BigDecimal value) {
            return base;
        }
    };

    @NotNull
    public abstract BigDecimal calc(@NotNull BigDecimal base, @NotNull BigDecimal value);
}
