/*
 * Lists the product-tree fields by their property names and builds getter and setter names from
 * each name using the get/set prefix pattern.
 */
package resto.back.store;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NonNls;

import resto.db.DataClass;

@DataClass
public enum ProductTreeEntityFieldName {

    TAX_CATEGORY("taxCategory"),
    PRICE_MARKUP_PERCENT("priceMarkupPercent"),
    IS_FIXED_PRICE("isFixedPrice"),
    MARKUP_SETTINGS("markupSettings"),
    CATEGORY("category"),
    ACCOUNTING_CATEGORY("accountingCategory"),
    ALCOHOL_CLASS("alcoholClass"),

    MINIMAL_STORE_BALANCE_LEVELS("minimalStoreBalanceLevels"),
    MAXIMUM_STORE_BALANCE_LEVELS("maximumStoreBalanceLevels"),
    DEFAULT_MAXIMUM_STORE_BALANCE_LEVEL("defaultMaximumStoreBalanceLevel"),
    DEFAULT_MINIMUM_STORE_BALANCE_LEVEL("defaultMinimumStoreBalanceLevel");

    private String fieldName;

    ProductTreeEntityFieldName(@NonNls String fieldName) {
        this.fieldName = fieldName;
    }

    @NonNls
    public String getFieldName() {
        return fieldName;
    }

    @NonNls
    public String getGetterName() {
        // capitalize changes only the first letter and keeps any prefix already in the name, so
        // "isFixedPrice" gives "getIsFixedPrice", not "isFixedPrice" or "getFixedPrice".
        return "get" + StringUtils.capitalize(fieldName);
    }

    @NonNls
    public String getSetterName() {
        // Example: "taxCategory" gives "setTaxCategory", and "defaultMinimumStoreBalanceLevel"
        // gives "setDefaultMinimumStoreBalanceLevel".
        return "set" + StringUtils.capitalize(fieldName);
    }
}
