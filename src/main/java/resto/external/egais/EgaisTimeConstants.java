/*
 * Enum of time-of-day settings for EGAIS whose single constant is the default stop-updating time,
 * parsed once from "08:00" when the enum loads.
 */
package resto.external.egais;

import java.time.LocalTime;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

/**
 * Настроечные константы времени для ЕГАИС.
 */
@DataClass
public enum EgaisTimeConstants {


    /** Время прекращения обновления по умолчанию */
    DEFAULT_STOP_UPDATING_TIME(LocalTime.parse("08:00"));

    EgaisTimeConstants(@org.jetbrains.annotations.NotNull LocalTime time) {
        this.time = time;
    }

    @org.jetbrains.annotations.NotNull
    public LocalTime getTime() {
        return time;
    }

    /**
     * Carries both the Hibernate validator and JetBrains NotNull annotations.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final LocalTime time;
}
