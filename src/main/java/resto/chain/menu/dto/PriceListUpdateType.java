/*
 * Two kinds of price-list update carried by PriceListUpdateDto: FULL and DIFF.
 */
package resto.chain.menu.dto;

import resto.db.DataClass;

@DataClass
public enum PriceListUpdateType {
    FULL, DIFF
}
