package resto.devices;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.utils.DecimalUtils;

/**
 * Соответствие категории налога {@code taxCategoryId} ставке налога {@code taxPercent} и фискальной ставке {@code taxItem}
 */
@SuppressWarnings({"unused", "UnusedDeclaration"})
@DataClassEntityField
public class TaxCategoryToTaxItemMapping {

    // taxCategoryId may be null. taxPercent and taxItem are rejected with IllegalArgumentException
    // when null.
    public TaxCategoryToTaxItemMapping(Guid taxCategoryId, @org.jetbrains.annotations.NotNull BigDecimal taxPercent,
                                       @org.jetbrains.annotations.NotNull FiscalRegisterTaxItem taxItem) {
        if (taxPercent == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "taxPercent",
                    "resto/devices/TaxCategoryToTaxItemMapping", "<init>"));
        }
        if (taxItem == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "taxItem",
                    "resto/devices/TaxCategoryToTaxItemMapping", "<init>"));
        }
        this.taxCategoryId = taxCategoryId;
        this.taxPercent = taxPercent;
        this.taxItem = taxItem;
    }

    // Used by the persistence layer. taxPercent and taxItem stay null, and their getters throw
    // IllegalStateException until they are set.
    @ConstructorWithoutArgs
    protected TaxCategoryToTaxItemMapping() {
        taxCategoryId = null;
        taxPercent = null;
        taxItem = null;
    }

    public Guid getTaxCategoryId() {
        return taxCategoryId;
    }

    public void setTaxCategoryId(Guid taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getTaxPercent() {
        if (taxPercent == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/devices/TaxCategoryToTaxItemMapping", "getTaxPercent"));
        }
        return taxPercent;
    }

    public void setTaxPercent(@org.jetbrains.annotations.NotNull BigDecimal taxPercent) {
        if (taxPercent == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "taxPercent", "resto/devices/TaxCategoryToTaxItemMapping", "setTaxPercent"));
        }
        this.taxPercent = taxPercent;
    }

    @org.jetbrains.annotations.NotNull
    public FiscalRegisterTaxItem getTaxItem() {
        // Throws IllegalStateException instead of returning null, for example right after the
        // no-arg constructor.
        if (taxItem == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/devices/TaxCategoryToTaxItemMapping", "getTaxItem"));
        }
        return taxItem;
    }

    public void setTaxItem(@org.jetbrains.annotations.NotNull FiscalRegisterTaxItem taxItem) {
        if (taxItem == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "taxItem",
                    "resto/devices/TaxCategoryToTaxItemMapping", "setTaxItem"));
        }
        this.taxItem = taxItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TaxCategoryToTaxItemMapping that = (TaxCategoryToTaxItemMapping)o;
        // Percent is compared through DecimalUtils and the item through
        // FiscalRegisterTaxItem.equals. hashCode uses the matching DecimalUtils hash and the
        // item's own hash, so keep all three in step.
        return Objects.equals(taxCategoryId, that.taxCategoryId) && DecimalUtils.areEqual(taxPercent, that.taxPercent) &&
               Objects.equals(taxItem, that.taxItem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taxCategoryId, DecimalUtils.hashCode(taxPercent), taxItem);
    }

    @Override
    public String toString() {
        // Prints the raw BigDecimal percent, unlike the formatted percent in
        // FiscalRegisterTaxItem.toString. The item appears through its own toString.
        return MoreObjects.toStringHelper(this).add("taxCategoryId", taxCategoryId).add("taxPercent", taxPercent).add("taxItem", taxItem)
                .toString();
    }

    private Guid taxCategoryId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal taxPercent;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private FiscalRegisterTaxItem taxItem;
}
