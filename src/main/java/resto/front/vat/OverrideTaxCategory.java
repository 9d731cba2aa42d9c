/*
 * Groups an order type with two tax categories, a base one and a new one; all three fields are
 * updatable and default to null.
 */
package resto.front.vat;

import resto.back.sales.OrderType;
import resto.back.store.TaxCategory;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Updatable;

@DataClassEntityField
public class OverrideTaxCategory {
    @Updatable
    @DefaultNull
    private OrderType orderType;

    @Updatable
    @DefaultNull
    private TaxCategory baseTaxCategory = null;

    @Updatable
    @DefaultNull
    private TaxCategory newTaxCategory = null;
}
