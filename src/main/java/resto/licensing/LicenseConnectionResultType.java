/*
 * Lists the outcomes of a connection request: success or three rejection reasons.
 */
package resto.licensing;

import resto.db.DataClass;

@DataClass
public enum LicenseConnectionResultType {
    SUCCESS,
    UNLICENSED,
    EXPIRED,
    EXCEEDED
}
