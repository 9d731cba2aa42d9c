/*
 * Holds a store's accounting settings as a single nullable default tax category, read and written
 * through a plain getter and setter. Equality and hashing depend only on that category, so two
 * instances whose categories are both null are equal and share a hash code.
 */
package resto.chain.corporation;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Updatable;

/**
 * Настройки бухгалтерского учета
 */
@DataClassEntityField
public class StoreAccountingSettings {

    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    @Nullable
    private TaxCategory defaultTaxCategory;

    @Nullable
    public TaxCategory getDefaultTaxCategory() {
        return defaultTaxCategory;
    }

    public void setDefaultTaxCategory(@Nullable TaxCategory defaultTaxCategory) {
        this.defaultTaxCategory = defaultTaxCategory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // The instanceof test also rejects null, so equals(null) returns false before the cast is
        // reached; an instance of a subclass can still compare equal.
        if (!(o instanceof StoreAccountingSettings)) return false;

        StoreAccountingSettings that = (StoreAccountingSettings) o;
        return Objects.equals(defaultTaxCategory, that.defaultTaxCategory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultTaxCategory);
    }
}
