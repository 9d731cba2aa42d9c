/*
 * Scopes a search can cover: a product, a group, a category, or the whole menu.
 */
package resto.incentive;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum SearchType implements LocalizableName {
    PRODUCT,
    GROUP,
    CATEGORY,
    ALL_MENU;
}
