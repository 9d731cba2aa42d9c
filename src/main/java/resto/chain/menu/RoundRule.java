/*
 * Rounds a number to a whole multiple of a precision step in one RoundMode direction. round
 * divides by the step to an integer, then multiplies back with the shared money strategy.
 */
package resto.chain.menu;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

/**
 * Правило округления до определённой точности.
 *
 */
@DataClassEntityField
public class RoundRule {

    /** Режим округления */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final RoundMode roundMode;

    /**
     * Точность, до которой нужно округлить число.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal precision;


    /**
     * Leaves both fields null, so the non-null getters hold only for rules built through the
     * two-argument constructor.
     */
    @ConstructorWithoutArgs
    protected RoundRule() {
        roundMode = null;
        precision = null;
    }

    public RoundRule(@org.jetbrains.annotations.NotNull RoundMode roundMode,
                     @org.jetbrains.annotations.NotNull BigDecimal precision) {
        this.roundMode = roundMode;
        this.precision = precision;
    }

    @org.jetbrains.annotations.NotNull
    public RoundMode getRoundMode() {
        return roundMode;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPrecision() {
        return precision;
    }

    /**
     * Округляет аргумент согласно правилам округления.
     *
     * @param arg округляемый аргумент.
     * @return округленный аргумент.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal round(BigDecimal arg) {
        // Example: arg 123.40 and precision 5 give 24.68 at scale 0, so UP gives 25 and 125 after
        // multiplying, while DOWN gives 24 and 120. A zero precision makes divide throw
        // ArithmeticException.
        final BigDecimal roundedByPrecision = arg.divide(getPrecision(), 0, getRoundMode().getBigDecimalRoundMode());
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(roundedByPrecision, getPrecision());
    }
}
