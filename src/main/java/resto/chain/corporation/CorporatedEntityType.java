/*
 * Lists the kinds of node in the corporate tree, from corporation and legal entity down to sale
 * point, store, group and section. Each constant is given a Russian label.
 */
package resto.chain.corporation;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum CorporatedEntityType implements LocalizableName {
    CORPORATION("Корпорация"),
    JURPERSON("Юридическое лицо"),
    ORGDEVELOPMENT("Структурное подразделение"),
    DEPARTMENT("Торговое предприятие"),
    MANUFACTURE("Производство"),
    CENTRALSTORE("Центральный склад"),
    CENTRALOFFICE("Центральный офис"),
    SALEPOINT("Точка продаж"),
    STORE("Склад"),
    GROUP("Группа"),
    RESTAURANTSECTION("Отделение");

    private CorporatedEntityType(String name) {
    }
}
