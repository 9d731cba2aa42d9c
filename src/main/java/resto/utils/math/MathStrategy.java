package resto.utils.math;

import org.jetbrains.annotations.NotNull;

/**
 * Стратегия арифметики с округлением результата.
 *
 * @param <T> тип чисел
 */
public interface MathStrategy<T> {

    /** Округлить значение. */
    @NotNull
    T round(@NotNull T value);

    /** Произведение с округлением. */
    @NotNull
    T multiply(@NotNull T multiplicand, @NotNull T multiplier);

    /** Частное с округлением. */
    @NotNull
    T divide(@NotNull T dividend, @NotNull T divisor);

    /** Доля part от total в процентах, с округлением. */
    @NotNull
    T percent(@NotNull T total, @NotNull T part);
}
