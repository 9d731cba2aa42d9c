package resto.back.store;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Only SPECIFIC_TIME uses the time stored in DefaultDocumentTime. The other values take the time
 * from the clock or from the session.
 */
@DataClassEntityField
public enum DocumentTimeType implements LocalizableName {
    /**
     * Задано время. По умолчанию устанавливается время указанное в DefaultDocumentTime
     */
    SPECIFIC_TIME,
    /**
     * Текущее системное время
     */
    CURRENT_TIME,
    /**
     * Время окончания операционного дня
     */
    SESSION_END_TIME;
}
