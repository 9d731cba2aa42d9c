/*
 * Lists the four kinds a survey item can have, each a LocalizableName.
 */
package resto.front.survey;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Тип пункта анкеты
 */
@DataClassEntityField
public enum SurveyType implements LocalizableName {
    COMMON,
    COURIER,
    DELIVERY_OPERATOR,
    DELIVERY_FOOD,
    ;
}
