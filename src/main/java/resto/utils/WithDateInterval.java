package resto.utils;

import org.jetbrains.annotations.NotNull;

/**
 * Объект, действующий в интервале дат.
 */
public interface WithDateInterval {
    /**
     * Declared not-null, so implementations must always return an interval.
     */
    @NotNull
    DateInterval getDateInterval();
}
