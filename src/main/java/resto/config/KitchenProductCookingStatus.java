/*
 * Lists the eight kitchen cooking stages, declared in order from queued through four cooking steps
 * to completed and served; each constant is declared with a Russian title.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum KitchenProductCookingStatus implements LocalizableName {
    QUEUED("Ожидает"),
    READY_FOR_COOKING("Пора готовить"),
    COOKING_1("Готовится-1"),
    COOKING_2("Готовится-2"),
    COOKING_3("Готовится-3"),
    COOKING_4("Готовится-4"),
    COMPLETED("Приготовлено"),
    SERVED("Подано");

    KitchenProductCookingStatus(String title) {

    }
}
