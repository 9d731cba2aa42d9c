/*
 * A persisted VAT invoice line. It adds to its parent's id, number, description and tax category
 * the dish's sum before adjustments, its quantity, the discount and increase sums active when the
 * invoice was formed, and an optional position code. Field access is used, so the persistence
 * layer reads and writes these fields directly rather than through the getters and setters. The
 * four amounts are marked non-null for both validation and static analysis, while the position
 * code may be null.
 */
package resto.back.vatinvoice.model;

import java.math.BigDecimal;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;

@Entity
@AccessType("field")
public class DetailedVatInvoiceItem extends AbstractVatInvoiceItem {

    /**
     * Скидки (активны на момент формирования счета) на блюдо, руб.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal discountSum;

    /**
     * Наценки (активны на момент формирования счета) на блюдо, руб.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal increaseSum;

    /**
     * Сумма стоимости блюда в счете без учета скидок и наценок
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal dishSum;

    /**
     * Количество блюда в счете
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal dishAmount;

    /**
     * Код позиции, заполняется НЕ обязательно
     */
    @DefaultNull
    @Nullable
    private String positionCode;

    /**
     * Constructor for the persistence layer. It leaves the required amounts null until stored
     * values are written into the fields, so an instance must not be read before it is loaded.
     */
    @SuppressWarnings("unused")
    @ConstructorWithoutArgs
    protected DetailedVatInvoiceItem() {
        discountSum = null;
        increaseSum = null;
        dishSum = null;
        dishAmount = null;
    }

    /**
     * The id, number, description and tax category go to the parent; the rest is stored as given.
     * The discount and increase sums are kept apart from dishSum: nothing here subtracts them from
     * it or adds them to it.
     */
    public DetailedVatInvoiceItem(@org.jetbrains.annotations.NotNull Guid id,
                                  int num,
                                  @Nullable String description,
                                  @Nullable TaxCategory taxCategory,
                                  @org.jetbrains.annotations.NotNull BigDecimal discountSum,
                                  @org.jetbrains.annotations.NotNull BigDecimal increaseSum,
                                  @org.jetbrains.annotations.NotNull BigDecimal dishSum,
                                  @org.jetbrains.annotations.NotNull BigDecimal dishAmount,
                                  @Nullable String positionCode) {
        super(id, num, description, taxCategory);

        this.discountSum = discountSum;
        this.increaseSum = increaseSum;
        this.dishSum = dishSum;
        this.dishAmount = dishAmount;
        this.positionCode = positionCode;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    /**
     * The setters do no checks of their own; the NotNull annotations are the only guard against a
     * null amount.
     */
    public void setDiscountSum(@org.jetbrains.annotations.NotNull BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getIncreaseSum() {
        return increaseSum;
    }

    public void setIncreaseSum(@org.jetbrains.annotations.NotNull BigDecimal increaseSum) {
        this.increaseSum = increaseSum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishSum() {
        return dishSum;
    }

    public void setDishSum(@org.jetbrains.annotations.NotNull BigDecimal dishSum) {
        this.dishSum = dishSum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    public void setDishAmount(@org.jetbrains.annotations.NotNull BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    @Nullable
    public String getPositionCode() {
        return positionCode;
    }

    public void setPositionCode(@Nullable String positionCode) {
        this.positionCode = positionCode;
    }
}
