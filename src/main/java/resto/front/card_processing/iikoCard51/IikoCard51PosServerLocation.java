package resto.front.card_processing.iikoCard51;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Stored as part of the department settings; the default there is SERVER.
 */
@DataClassEntityField
public enum IikoCard51PosServerLocation implements LocalizableName {
    /**
     * Указывает, что PosServer запущен на главной кассе ресторана.
     */
    MAIN_CASH_REGISTER,

    /**
     * Указывает, что PosServer запущен на сервере ресторана.
     */
    SERVER,

    /**
     * Указывает, что адрес PosServer задается пользователем вручную.
     */
    MANUAL
}
