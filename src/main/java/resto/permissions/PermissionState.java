/*
 * The states one permission can hold for a permission owner.
 */
package resto.permissions;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum PermissionState {
    ALLOW, DENY, DEFAULT, WHERE_RESPONSIBLE
}
