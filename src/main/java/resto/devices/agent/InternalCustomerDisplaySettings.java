/*
 * Describes a built-in customer display: whether it is on, the idle text, and the grid size in
 * characters per row and rows. Equality and hashing use all four fields and need the exact same
 * class.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;

/**
 * settings for the internal customer display
 */
@DataClassEntityField
public class InternalCustomerDisplaySettings {

    @DefaultBool(false)
    boolean isEnabled;

    @DefaultString("")
    String idleText;

    /**
     * With the annotated defaults of 20 and 2, the grid holds 40 characters.
     */
    @DefaultNumber(20)
    int chars; // number of characters in row
    @DefaultNumber(2)
    int rows; // number of rows

    protected InternalCustomerDisplaySettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InternalCustomerDisplaySettings that = (InternalCustomerDisplaySettings) o;
        return isEnabled == that.isEnabled &&
                chars == that.chars &&
                rows == that.rows &&
                Objects.equals(idleText, that.idleText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isEnabled, idleText, chars, rows);
    }
}
