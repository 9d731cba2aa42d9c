/*
 * Outcome kinds of a chart save, carried by AssemblyChartSaveResult.
 */
package resto.back.store;

import resto.db.DataClass;

@DataClass
public enum AssemblyChartSaveStatus {
    OK,
    SELF_REFERENCE,
    CYCLIC_REFERENCE
}
