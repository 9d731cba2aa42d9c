/*
 * Holds the price breakdown of a product item: total price, net cost, and markup and VAT (nds),
 * each as an amount and as a percentage. Every field is a non-null BigDecimal that starts at zero
 * in Java and is marked DefaultNumber(0) for its stored default. The class only carries values:
 * none of its methods calculates anything, and the fields are not kept consistent with one
 * another, so callers must fill the amounts and percentages together.
 */
package resto.back.pricing;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNumber;

@DataClass
public class PricingInfo {

    /**
     * Цена товарной позиции с учётом наценки и НДС
     */
    @NotNull
    @DefaultNumber(value = 0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal totalPrice = BigDecimal.ZERO;

    /**
     * Нетто себестоимость -- себестоимость блюда (рецептуры) без учёта
     * наценки и НДС
     */
    @NotNull
    @DefaultNumber(value = 0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal netCost = BigDecimal.ZERO;


    /**
     * Значение наценки
     */
    @NotNull
    @DefaultNumber(value = 0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal markup = BigDecimal.ZERO;

    /**
     * Величина НДС.
     */
    @NotNull
    @DefaultNumber(value = 0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal nds = BigDecimal.ZERO;

    /**
     * Величина наценки, в процентах.
     */
    @NotNull
    @DefaultNumber(value = 0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal markupPercent = BigDecimal.ZERO;

    /**
     * Величина НДС, в процентах.
     */
    @NotNull
    @DefaultNumber(value = 0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal ndsPercent = BigDecimal.ZERO;

    @org.jetbrains.annotations.NotNull
    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    /**
     * Stores the value as given; markup, nds and their percentages are not recomputed from it.
     */
    public void setTotalPrice(@org.jetbrains.annotations.NotNull BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNetCost() {
        return netCost;
    }

    /**
     * Net cost is the base the markup and VAT amounts are added to; setting it does not update
     * totalPrice.
     */
    public void setNetCost(@org.jetbrains.annotations.NotNull BigDecimal netCost) {
        this.netCost = netCost;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMarkup() {
        return markup;
    }

    /**
     * Amount only; markupPercent is a separate field and must be set by the caller to match.
     */
    public void setMarkup(@org.jetbrains.annotations.NotNull BigDecimal markup) {
        this.markup = markup;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNds() {
        return nds;
    }

    /**
     * VAT amount; ndsPercent is not derived from it.
     */
    public void setNds(@org.jetbrains.annotations.NotNull BigDecimal nds) {
        this.nds = nds;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMarkupPercent() {
        return markupPercent;
    }

    /**
     * Changing the percentage does not change markup or totalPrice; a markup of 20 on a net cost
     * of 100 would need markupPercent set to 20 by the caller.
     */
    public void setMarkupPercent(@org.jetbrains.annotations.NotNull BigDecimal markupPercent) {
        this.markupPercent = markupPercent;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    /**
     * As with markupPercent, the VAT amount and total price stay as they were.
     */
    public void setNdsPercent(@org.jetbrains.annotations.NotNull BigDecimal ndsPercent) {
        this.ndsPercent = ndsPercent;
    }
}
