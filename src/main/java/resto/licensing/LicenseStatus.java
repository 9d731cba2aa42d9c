/*
 * Lists five license states, from MISSED through EXPIRED, as a data class.
 */
package resto.licensing;

import resto.db.DataClass;

@DataClass
public enum LicenseStatus {
    MISSED,
    OK,
    CORRUPTED,
    NOT_VALID,
    EXPIRED;
}
