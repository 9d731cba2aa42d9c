/*
 * Lists product-card fields such as name, group, code, measure unit, VAT and modifiers. Each
 * constant stores a Russian display title in the private title field, which its constructor sets.
 */
package resto.franchise;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ProductDisabledField {
    NAME("Название"),
    PRODUCT_TYPE("Тип номенклатуры"),
    GROUP("Группа"),
    CODE("Артикул"),
    MEASURE_UNIT("Единицы измерения"),
    ACCOUNTING_CATEGORY("Бухгалтерская категория"),
    COOKING_PLACE_TYPE("Тип места приготовления"),
    ASSEMBLY_CHART("Технологическая карта"),
    CATEGORY("Категория"),
    CONTAINERS("Фасовки"),
    ENERGY("Пищевая ценность"),
    MODIFIERS("Модификаторы"),
    VAT("НДС"),
    SCALE_AND_SIZES("Шкала и размеры");


    private String title;

    ProductDisabledField(String title) {
        this.title = title;
    }
}
