/*
 * A document item whose amount carries a measure unit, which may be null.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

public interface ProductWithUnitDocumentItem extends ProductDocumentItem {

    @Nullable
    MeasureUnit getAmountUnit();

    void setAmountUnit(MeasureUnit amountUnit);

}
