/*
 * Enumerates seven alcohol categories, separating strong spirits from draught and bottled beer and
 * marking retail or cocktail use; each constant passes a Russian label to its constructor.
 */
package resto.back.store.alcohol;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AlcoholMarkingPluginAlcoholType implements LocalizableName {

    LIQUOR("Чистые порции крепкого алкоголя"),
    RETAIL_LIQUOR("Крепкий алкоголь для розницы"),
    COCKTAIL_LIQUOR("Крепкий алкоголь для приготовления коктейлей"),
    DRAUGHT_BEER("Разливное пиво"),
    COCKTAIL_DRAUGHT_BEER("Разливное пиво для приготовления коктейлей"),
    PACKED_BEER("Пиво в бутылках"),
    COCKTAIL_PACKED_BEER("Пиво в бутылках для приготовления коктейлей");

    AlcoholMarkingPluginAlcoholType(String name) {
    }

}
