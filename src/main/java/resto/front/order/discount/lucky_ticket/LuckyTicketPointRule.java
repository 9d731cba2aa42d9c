/*
 * Pairs a rule type and a numeric value with the product categories the rule applies to. Instances
 * carry data only and contain no logic.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.back.store.ProductCategory;
import resto.db.DataClass;
import resto.db.DefaultNumber;

@DataClass
public class LuckyTicketPointRule {
    private LuckyTicketRuleType type;
    /**
     * Defaults to 0 per the annotation, but the full constructor stores whatever value it is
     * given, including null.
     */
    @DefaultNumber(0)
    private BigDecimal value;
    /**
     * Starts as an empty list, so no-arg instances never hold null. The full constructor stores
     * the caller's list as it is.
     */
    @NotNull
    private List<ProductCategory> categories = new ArrayList<ProductCategory>();

    public LuckyTicketPointRule() {}

    public LuckyTicketPointRule(LuckyTicketRuleType type, BigDecimal value, List<ProductCategory> categories) {
        this.type = type;
        this.value = value;
        this.categories = categories;
    }

    public LuckyTicketRuleType getType() {
        return type;
    }

    public BigDecimal getValue() {
        return value;
    }

    public List<ProductCategory> getCategories() {
        return categories;
    }
}
