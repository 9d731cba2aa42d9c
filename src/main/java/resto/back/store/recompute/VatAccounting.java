/*
 * Names the two ways VAT is accounted for, with the price either including VAT or not; getDefault
 * returns the included-in-price mode.
 */
package resto.back.store.recompute;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Признак учета НДС
 */
@DataClassEntityField
public enum VatAccounting implements LocalizableName {
    VAT_INCLUDED_IN_PRICE("НДС включен"),
    VAT_NOT_INCLUDED_IN_PRICE("НДС не включен");

    VatAccounting(@NotNull String name) {

    }

    public static VatAccounting getDefault() {
        return VAT_INCLUDED_IN_PRICE;
    }
}
