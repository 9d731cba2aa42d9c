/*
 * Inventory steps, each with a number from getStep. INVALID is 0, and FIRST to THIRD are 1 to 3,
 * which matches each constant's declaration position.
 */
package resto.back.store;

import resto.db.DataClass;

@DataClass
public enum IncomingInventoryStep {
    INVALID(0),
    FIRST(1),
    SECOND(2),
    THIRD(3);

    final int step;

    IncomingInventoryStep( int step )
    {
        this.step = step;
    }

    public int getStep() {
        return step;
    }
}
