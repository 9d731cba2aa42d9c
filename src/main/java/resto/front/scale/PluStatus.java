/*
 * Possible outcomes reported for a PLU item, ranging from success to error.
 */
package resto.front.scale;

import resto.db.DataClass;

@DataClass
public enum PluStatus {
    OK,
    BUFFERED,
    WARNING,
    ERROR
}
