/*
 * Immutable pair of a period type and an integer value describing how often a scheduled payment
 * repeats. The constructor enforces the value bounds for each type by throwing
 * IllegalStateException. validate checks the same bounds but reports a violation to ValidationInfo
 * instead.
 */
package resto.back.payments.schedule;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Описание периода выполнения платежа
 * <p/>
 * Допустимые значения, в зависимости от типа:
 * <pre>
 * +-----------+-----------------------+-----------------+--------------------+-------------------+
 * |           | SINGLE_TIME           | DAY_OF_WEEK     | DAY_OF_MONTH       | EVERY_N_DAYS      |
 * +-----------+-----------------------+-----------------+--------------------+-------------------+
 * | payPeriod | 1                     | 1..7            | 1..31              | >0                |
 * +-----------+-----------------------+-----------------+--------------------+-------------------+
 * </pre>
 * <p/>
 * При типе DAY_OF_MONTH значение может соответствовать дню отсутствующему в каком-нибудь месяце.
 * Например 29, 30 или 31 дню в феврале. Нет проблем такое значение создать, но при фактическом
 * выполнении планируемая операция не будет выполнена в «отсутствующий день», но будет выполнена
 * в последний день месяца.
 */
@DataClassEntityField
public class ScheduledPeriod implements Validatable {

    @NotNull
    private final ScheduledPeriodType type;

    /**
     * Its meaning depends on type; for DAY_OF_WEEK the iterator passes it to DayOfWeek.of, so 1 is
     * Monday and 7 is Sunday.
     */
    private final int value;

    /**
     * Defaults to a one-time period with value 1, which passes validate.
     */
    @ConstructorWithoutArgs
    protected ScheduledPeriod() {
        super();
        type = ScheduledPeriodType.SINGLE_TIME;
        value = 1;
    }

    /**
     * Bounds: DAY_OF_WEEK 1 to 7, DAY_OF_MONTH 1 to 31, EVERY_N_DAYS and EVERY_N_MONTHS at least
     * 1; SINGLE_TIME has no check, so any value passes. Example: (DAY_OF_WEEK, 8) throws
     * "DAY_OF_WEEK: Value must be in interval [1, 7], but was: 8".
     */
    public ScheduledPeriod(@NotNull final ScheduledPeriodType type, final int value) {
        this.type = type;

        if (type.equals(ScheduledPeriodType.DAY_OF_WEEK) && (value < 1 || value > 7)) {
            throw new IllegalStateException(String.format("%s: Value must be in interval [1, 7], but was: %d", type, value));
        }

        if (type.equals(ScheduledPeriodType.DAY_OF_MONTH) && (value < 1 || value > 31)) {
            throw new IllegalStateException(String.format("%s: Value must be in interval [1, 31], but was: %d", type, value));
        }

        if ((type.equals(ScheduledPeriodType.EVERY_N_DAYS) || type.equals(ScheduledPeriodType.EVERY_N_MONTHS)) && value < 1) {
            throw new IllegalStateException(String.format("%s: Value must be greater than 0, but was: %d", type, value));
        }

        this.value = value;
    }

    @NotNull
    public ScheduledPeriodType getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    @Override
    public void validate(@NotNull final ValidationInfo info) {
        // The checks form an else-if chain, so at most one error is reported per period.
        if (type.equals(ScheduledPeriodType.DAY_OF_WEEK) && (value < 1 || value > 7)) {
            info.error(String.format("%s: Value must be in interval [1, 7], but was: %d", type, value));
        } else if (type.equals(ScheduledPeriodType.DAY_OF_MONTH) && (value < 1 || value > 31)) {
            info.error(String.format("%s: Value must be in interval [1, 31], but was: %d", type, value));
        } else if ((type.equals(ScheduledPeriodType.EVERY_N_DAYS) || type.equals(ScheduledPeriodType.EVERY_N_MONTHS)) && value < 1) {
            info.error(String.format("%s: Value must be greater than 0, but was: %d", type, value));
        }
    }

    @Override
    public String toString() {
        // Example: type DAY_OF_MONTH with value 15 prints "ScheduledPeriod, DAY_OF_MONTH 15".
        return String.format("%s, %s %s", getClass().getSimpleName(), getType(), getValue());
    }

}
