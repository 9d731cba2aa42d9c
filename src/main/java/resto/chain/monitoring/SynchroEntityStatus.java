package resto.chain.monitoring;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum SynchroEntityStatus implements LocalizableName {
    /**
     * Priorities run 0 or 1: FAILED and FORCED hold 1, all others 0. The name given to each
     * constant is not stored in the shown code.
     */
    SUCCESS(0, "Нормальная работа"),

    FAILED(1, "Есть ошибки"),

    MISSED(0, "Пропущен запланированый обмен"),

    SCHEDULE_MISSED(0, "Расписание не задано"),

    DISCONNECTED(0, "RMS отключен"),

    NODATA(0, "Нет данных для отправки"),

    FORCED(1, "Запрошен обмен");

    private final int priority;

    /**
     * Конструктор
     *
     * @param priority -- приоритет
     */
    SynchroEntityStatus(int priority, @NotNull String name) {
        this.priority = priority;
    }

    /**
     * Попытаться заменить текущий статус на новый.
     *
     * @param newStatus -- новый статус; если его приоритет не меньше текущего, то он назначается
     * @return -- итоговый статус
     */
    @NotNull
    public SynchroEntityStatus tryReplaceWith(@NotNull SynchroEntityStatus newStatus) {
        // Ties go to the new status, so statuses of equal priority always replace each other:
        // MISSED over SUCCESS gives MISSED, and FORCED over FAILED gives FORCED.
        return newStatus.priority >= priority ? newStatus : this;
    }

    /**
     * True only for FAILED and FORCED.
     */
    public boolean isPriorityStatus() {
        return priority > 0;
    }
}
