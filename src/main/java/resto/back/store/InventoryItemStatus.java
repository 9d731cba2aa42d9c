/*
 * Persisted enum of the status values an inventory item can hold.
 */
package resto.back.store;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum InventoryItemStatus {
    NEW,
    SAVE,
    RECALC,
    NEW_FOR_RECALC,
    NEW_CLEAR
}
