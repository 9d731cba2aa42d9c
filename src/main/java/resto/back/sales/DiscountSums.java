/*
 * Holds discount amounts per discount type in a map that is filled through the live reference
 * returned by getSums. toString prints that map.
 */
package resto.back.sales;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.front.order.discount.DiscountType;

@DataClassEntityField
public class DiscountSums {
    
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<DiscountType, BigDecimal> sums = new HashMap<>();
    
    @org.jetbrains.annotations.NotNull
    public Map<DiscountType, BigDecimal> getSums() {
        return sums;
    }

    @Override
    public String toString() {
        return Objects.toString(sums);
    }
}
