/*
 * Enumerates three recommendations that a food-cost report can give, each constant carrying
 * Russian display text passed to its constructor.
 */
package resto.back.reports.foodcost;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum FoodcostRecommendation implements LocalizableName {

    CHANGE_SUPPLIER("Рекомендуется сменить поставщика"),
    CHANGE_MARKUP("Рекомендуется увеличить наценку на блюда или пересмотреть их рецептуру"),
    LOSSES_EXPECTED("Ожидаются потери в следующем периоде из-за роста текущей цены закупки");

    FoodcostRecommendation(String name) {}

}
