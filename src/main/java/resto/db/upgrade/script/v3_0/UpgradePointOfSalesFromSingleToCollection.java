/*
 * Rewrites each single point-of-sale Guid in a group's fiscalGroupOverride map, in place, as a
 * list with one item.
 */
package resto.db.upgrade.script.v3_0;

import java.util.Collections;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;

/**
 * В 3.0 значения Group.fiscalGroupOverride стали списками точек продаж вместо одной.
 */
public final class UpgradePointOfSalesFromSingleToCollection {

    private UpgradePointOfSalesFromSingleToCollection() {
    }

    /** Заменяет каждое одиночное значение словаря fiscalGroupOverride списком из него. */
    public static void convertToList(XMLValue group) {
        final XMLValue fiscalGroupOverride = group.tryGetProperty("fiscalGroupOverride");
        // Groups without the property, or with a null map, are left unchanged.
        if (fiscalGroupOverride == null || fiscalGroupOverride.isNull()) {
            return;
        }
        for (XMLValue value : fiscalGroupOverride.getMapValue().values()) {
            // Only non-null atomic values are converted; every other value stays as it is.
            if (value.isNull() || !value.isAtomic()) {
                continue;
            }
            final Guid pointOfSale = value.getGuidValue();
            // The value is cleared before the list is set, so a null Guid leaves it cleared with
            // no list.
            value.clearValue();
            if (pointOfSale != null) {
                final XMLValue item = XMLValue.newEmptyValue("i");
                item.setGuidValue(pointOfSale);
                value.setCollectionValue(Collections.singletonList(item));
            }
        }
    }
}
