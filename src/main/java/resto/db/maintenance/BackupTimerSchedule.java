package resto.db.maintenance;

import resto.db.DataClassEntityField;

/**
 * Возможные варианты расписания для автобэкапов базы данных
 */
@DataClassEntityField
public enum BackupTimerSchedule {
    // Ежедневно
    ONE_PER_DAY,

    // Еженедельно
    ONE_PER_WEEK,

    /** Автоматический бэкап отключён */
    NEVER
}
