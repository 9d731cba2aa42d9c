/*
 * The two price sources a ProductPriceMarkupOptions can name; autoGenerateNewProductPrices uses
 * COST_PRICE.
 */
package resto.back.store;

import resto.db.DataClass;

@DataClass
public enum ProductPriceMarkupPriceSourceKind {
    COST_PRICE,
    PREVIOUS_PRICE
}
