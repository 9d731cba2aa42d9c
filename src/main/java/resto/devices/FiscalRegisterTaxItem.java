package resto.devices;

import java.math.BigDecimal;
import java.util.Objects;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.utils.DecimalUtils;

/**
 * Fiscal tax rate of a register: id, name, percent and two flags. equals and hashCode both pass
 * taxPercent through DecimalUtils, so equal items hash alike; change the two together or
 * hash-based lookups break.
 */
@SuppressWarnings({"unused", "UnusedDeclaration"})
@DataClassEntityField
public class FiscalRegisterTaxItem {
    // The three reference arguments are rejected with IllegalArgumentException when null. The two
    // flags have no check.
    public FiscalRegisterTaxItem(boolean isTaxable, boolean isCalculated, @org.jetbrains.annotations.NotNull String taxId,
                                 @org.jetbrains.annotations.NotNull BigDecimal taxPercent,
                                 @org.jetbrains.annotations.NotNull String taxName) {
        if (taxId == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "taxId",
                    "resto/devices/FiscalRegisterTaxItem", "<init>"));
        }
        if (taxPercent == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "taxPercent",
                    "resto/devices/FiscalRegisterTaxItem", "<init>"));
        }
        if (taxName == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "taxName",
                    "resto/devices/FiscalRegisterTaxItem", "<init>"));
        }
        this.isTaxable = isTaxable;
        this.isCalculated = isCalculated;
        this.taxId = taxId;
        this.taxPercent = taxPercent;
        this.taxName = taxName;
    }

    // Used by the persistence layer. It leaves all three reference fields null, so their getters
    // throw IllegalStateException until the setters have run.
    @ConstructorWithoutArgs
    protected FiscalRegisterTaxItem() {
        taxId = null;
        taxPercent = null;
        taxName = null;
    }

    public boolean isTaxable() {
        return isTaxable;
    }

    public void setIsTaxable(boolean isTaxable) {
        this.isTaxable = isTaxable;
    }

    public boolean isCalculated() {
        return isCalculated;
    }

    public void setIsCalculated(boolean isCalculated) {
        this.isCalculated = isCalculated;
    }

    // Throws IllegalStateException instead of returning null, for example when read right after
    // the no-arg constructor.
    @org.jetbrains.annotations.NotNull
    public String getTaxId() {
        if (taxId == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/devices/FiscalRegisterTaxItem", "getTaxId"));
        }
        return taxId;
    }

    public void setTaxId(@org.jetbrains.annotations.NotNull String taxId) {
        if (taxId == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "taxId",
                    "resto/devices/FiscalRegisterTaxItem", "setTaxId"));
        }
        this.taxId = taxId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getTaxPercent() {
        if (taxPercent == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/devices/FiscalRegisterTaxItem", "getTaxPercent"));
        }
        return taxPercent;
    }

    public void setTaxPercent(@org.jetbrains.annotations.NotNull BigDecimal taxPercent) {
        if (taxPercent == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "taxPercent", "resto/devices/FiscalRegisterTaxItem", "setTaxPercent"));
        }
        this.taxPercent = taxPercent;
    }

    @org.jetbrains.annotations.NotNull
    public String getTaxName() {
        if (taxName == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/devices/FiscalRegisterTaxItem", "getTaxName"));
        }
        return taxName;
    }

    public void setTaxName(@org.jetbrains.annotations.NotNull String taxName) {
        if (taxName == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "taxName",
                    "resto/devices/FiscalRegisterTaxItem", "setTaxName"));
        }
        this.taxName = taxName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FiscalRegisterTaxItem that = (FiscalRegisterTaxItem)o;
        // Percent goes through DecimalUtils.areEqual, not Objects.equals, and hashCode mirrors
        // this choice.
        return Objects.equals(isTaxable, that.isTaxable) && Objects.equals(isCalculated, that.isCalculated) && Objects.equals(taxId, that.taxId) &&
               DecimalUtils.areEqual(taxPercent, that.taxPercent) && Objects.equals(taxName, that.taxName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isTaxable, isCalculated, taxId, DecimalUtils.hashCode(taxPercent), taxName);
    }

    @Override
    public String toString() {
        // Flags print as "T"/"_" and "C"/"_", so a taxable, non-calculated item shows "T_" before
        // the formatted percent. A null percent, possible only after the no-arg constructor,
        // prints as "null".
        return String.format(
                "(taxId=%s, '%s' (%s%s %s)", taxId, taxName, isTaxable ? "T" : "_", isCalculated ? "C" : "_",
                taxPercent == null ? null : DecimalUtils.formatPercent(taxPercent));
    }

    @DefaultBool(true)
    private boolean isTaxable;

    @DefaultBool(false)
    private boolean isCalculated;

    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String taxId;

    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal taxPercent;

    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String taxName;
}
