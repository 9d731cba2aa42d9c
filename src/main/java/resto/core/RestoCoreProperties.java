package resto.core;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Настройки сервера, нужные ядру (учётный период и проверки данных).
 */
public interface RestoCoreProperties {

    /** Начало учётного периода, если задано. */
    @Nullable
    Date getDbPeriodStart();

    /** Длина учётного периода в днях, если задана. */
    @Nullable
    Integer getDbPeriodLengthDays();

    /**
     * Limit on repeated log lines from the group source order validation during startup.
     */
    int getDbValidationGroupSourceOrderOnStartupMaxRepeatedLogs();

    boolean isDbValidationGroupSourceOrderInQueueEnabled();
}
