/*
 * Groups several sum corrections into one: its percent is its own resultPercent, names and type
 * ids are joined from members in visible-name order, and apply uses discount or increase
 * arithmetic depending on a member.
 */
package resto.front.order;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.front.card.AuthData;
import resto.front.order.discount.Discount;
import resto.front.order.discount.DiscountCardItem;
import resto.front.order.discount.DiscountType;

@DataClass
public class MultiDiscount extends OrderSumCorrection {

    /**
     * Shared by reference: getDiscounts exposes this set itself and setDiscounts swaps in the
     * caller's set.
     */
    private Set<OrderSumCorrection> discounts= new HashSet<>();

    /** Итоговый процент скидки группы */
    private BigDecimal resultPercent = BigDecimal.ZERO;

    public MultiDiscount() {
    }

    public MultiDiscount(BigDecimal percent, AuthData authData, DiscountType type) {
        super(percent, authData, type);
    }

    public Set<OrderSumCorrection> getDiscounts() {
        return discounts;
    }

    /**
     * Only DiscountCardItem members survive, ordered by owner name; other corrections are dropped.
     */
    public List<OrderSumCorrection> getDiscountsSortedByCardOwnerName() {
        return discounts.stream()
                .filter(osc -> osc instanceof DiscountCardItem)
                .map(osc -> (DiscountCardItem) osc)
                .sorted((osc1, osc2) -> osc1.getCardOwnerName().compareTo(osc2.getCardOwnerName()))
                .collect(Collectors.toList());
    }

    public List<OrderSumCorrection> getDiscountsSortedByTypeVisibleName() {
        return discounts.stream()
                .sorted(Comparator.comparing(OrderSumCorrection::getVisibleName, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    public void setDiscounts(Set<OrderSumCorrection> discounts) {
        this.discounts = discounts;
    }

    @Override
    public boolean isDiscount() {
        // Zero or positive result percent counts as a discount; only negatives return false.
        return resultPercent.compareTo(BigDecimal.ZERO) != -1;
    }

    @Override
    public BigDecimal getPercent() {
        return resultPercent;
    }

    @Nullable
    @Override
    public String getTypeIdString() {
        return getDiscountsSortedByTypeVisibleName()
                .stream()
                .map(OrderSumCorrection::getTypeIdString)
                .collect(Collectors.joining(", "));
    }

    @Override
    public String getVisibleName() {
        // Null or empty names are skipped, e.g. names 'A', 'B' and null give 'A, B'.
        return getDiscountsSortedByTypeVisibleName()
                .stream()
                .map(OrderSumCorrection::getVisibleName)
                .filter(name -> name != null && !name.isEmpty())
                .collect(Collectors.joining(", "));
    }

    @Override
    public BigDecimal apply(BigDecimal amount) {
        // The kind is read from whichever member the set iterates first, so members are expected
        // to be all discounts or all increases; an empty set makes next() throw
        // NoSuchElementException.
        if (discounts.iterator().next() instanceof OrderIncrease) {
            return OrderIncrease.apply(amount, this.getPercent());
        } else {
            return Discount.apply(amount, this.getPercent());
        }
    }
}
