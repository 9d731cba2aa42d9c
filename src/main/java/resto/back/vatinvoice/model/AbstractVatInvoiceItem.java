/*
 * Base for one line of a VAT invoice: a persisted entity with a position number, description,
 * optional tax category, and three amounts (sum without VAT, VAT percent, sum with VAT) that all
 * default to zero. It joins the document framework through DocumentItem, whose pre-processing
 * validation does nothing here, and exposes its VAT rate through WithNdsPercent. The amounts are
 * stored as given, and none is derived from the others.
 */
package resto.back.vatinvoice.model;

import java.math.BigDecimal;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentItem;
import resto.back.store.TaxCategory;
import resto.back.store.WithNdsPercent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.validate.SimpleValidationInfo;

/**
 * Позиция счета на НДС
 *
 */
@MappedSuperclass
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = "vatInvoice_id"))
public abstract class AbstractVatInvoiceItem extends Entity implements DocumentItem, WithNdsPercent {

    /**
     * Leaves the field defaults in place: num 0, all three amounts ZERO, description and tax
     * category null.
     */
    @ConstructorWithoutArgs
    protected AbstractVatInvoiceItem() {
    }

    /**
     * Sets only num, description and category; sum, vatPercent and sumWithVat stay ZERO until
     * their setters are called.
     */
    protected AbstractVatInvoiceItem(@org.jetbrains.annotations.NotNull Guid id, int num, @Nullable String description, @Nullable TaxCategory taxCategory) {
        super(id);
        this.num = num;
        this.description = description;
        this.taxCategory = taxCategory;
    }

    /**
     * Номер операции
     */
    @DefaultNumber(0)
    private int num = 0;

    /**
     * Описание
     */
    @DefaultNull
    @Nullable
    private String description;

    /**
     * Сумма без НДС
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum = BigDecimal.ZERO;

    /**
     * Процент НДС
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal vatPercent = BigDecimal.ZERO;

    /*category*/
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory taxCategory;

    /**
     * Сумма с учетом НДС
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal sumWithVat = BigDecimal.ZERO;

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public void setNum(int num) {
        // No check for uniqueness against other lines of the same invoice.
        this.num = num;
    }

    /**
     * Empty body, so every item passes validation unless a subclass overrides this.
     */
    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
    }

    @Nullable
    public String getDescription() {
        return this.description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return this.sum;
    }

    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        // No consistency check against the other amounts: with sum 100 and vatPercent 20,
        // sumWithVat still holds whatever was last set, not 120.
        this.sum = sum;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        // Delegates rather than reading the field, so a subclass overriding getVatPercent changes
        // both methods.
        return getVatPercent();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getVatPercent() {
        return vatPercent;
    }

    public void setVatPercent(@org.jetbrains.annotations.NotNull BigDecimal vatPercent) {
        this.vatPercent = vatPercent;
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(@Nullable TaxCategory taxCategory) {
        this.taxCategory = taxCategory;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumWithVat() {
        return sumWithVat;
    }

    public void setSumWithVat(@org.jetbrains.annotations.NotNull BigDecimal sumWithVat) {
        this.sumWithVat = sumWithVat;
    }

    @Override
    protected String toStringOverride() {
        String addInfo = "";
        // Only DetailedVatInvoiceItem adds its discount, increase and dish fields; other
        // subclasses print the base fields alone.
        if (this instanceof DetailedVatInvoiceItem) {
            DetailedVatInvoiceItem detailed = (DetailedVatInvoiceItem) this;
            addInfo = String.format(", discountSum=%s, increaseSum=%s, dishSum=%s, dishAmount=%s",
                    detailed.getDiscountSum(), detailed.getIncreaseSum(), detailed.getDishSum(), detailed.getDishAmount());
        }
        // For num 3, description Soup, sum 100, vatPercent 20 and sumWithVat 120, this gives the
        // base text followed by {3, 'Soup', sum=100, vatPercent=20, sumWithVat=120}; a null
        // description prints as 'null'.
        return String.format("%s {%d, '%s', sum=%s, vatPercent=%s, sumWithVat=%s%s}",
                super.toStringOverride(),
                getNum(), getDescription(), getSum(), getVatPercent(), getSumWithVat(), addInfo);
    }

}
