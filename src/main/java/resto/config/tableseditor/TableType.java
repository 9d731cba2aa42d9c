package resto.config.tableseditor;

import resto.db.DataClassEntityField;

/**
 * Тип стола на приложении "Редактор столов"
 */
@DataClassEntityField
public enum TableType {
    RECTANGLE,
    ROUND
}
