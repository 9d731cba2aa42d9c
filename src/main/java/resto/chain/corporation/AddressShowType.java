package resto.chain.corporation;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Тип адреса для отоброжения (и ввода) на экране (новая форма или древние справочники)
 */
@DataClassEntityField
public enum AddressShowType implements LocalizableName {
    /**
     * The description text is not stored and serves only as readable labelling in the source.
     */
    CITY("Поля «Куда везти», «квартира», «этаж», «подъезд», «домофон»"),
    INTERNATIONAL("Поля «Индекс», «Куда везти», «Детали адреса»"),
    NOPOSTCODE("Поля «Куда везти», «Детали адреса»"),
    LEGACY("Использовать справочник городов и улиц");

    AddressShowType(String desc) {
    }
}
