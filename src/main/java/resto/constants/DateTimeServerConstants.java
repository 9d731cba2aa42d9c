package resto.constants;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

/**
 * Постоянные даты сервера.
 */
public enum DateTimeServerConstants {
    /** Условная дата, к которой привязывается время суток, когда формату нужна полная дата. */
    EXAMPLE_DATE(LocalDate.of(2000, 1, 1));

    @NotNull
    private final LocalDate localDate;

    /**
     * LocalDate is immutable, so the same instance can be handed out.
     */
    DateTimeServerConstants(@NotNull LocalDate localDate) {
        this.localDate = localDate;
    }

    @NotNull
    public LocalDate getLocalDate() {
        return localDate;
    }
}
