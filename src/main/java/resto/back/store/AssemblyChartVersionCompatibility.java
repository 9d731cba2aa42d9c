/*
 * Chart format versions a chart can be marked compatible with; MAX_LENGTH limits their text to 10.
 */
package resto.back.store;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum AssemblyChartVersionCompatibility implements EnumeratedAsString {
    V_5_0, V_7_0;

    public static final int MAX_LENGTH = 10;

}
