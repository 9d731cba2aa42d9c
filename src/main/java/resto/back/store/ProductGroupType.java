/*
 * Tells groups holding products apart from groups holding modifiers; the argument-taking
 * ProductGroup constructors pick PRODUCTS.
 */
package resto.back.store;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ProductGroupType {
    PRODUCTS, MODIFIERS
}
