/*
 * Pairs a price per unit with the supplier User it belongs to.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import resto.front.User;

public interface SupplierPrice {
    BigDecimal getPricePerUnit();

    User getSupplier();
}
