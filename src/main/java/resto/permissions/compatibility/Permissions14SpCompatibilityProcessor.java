/*
 * Sets up the shared permission back-compatibility processor for three permissions: petrol
 * acceptance, courier delivery and barcode editing. The class is package-private, so only code in
 * this package can create it.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class Permissions14SpCompatibilityProcessor  extends PermissionsBackCompatibilityProcessor {
    public Permissions14SpCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "Permissions14SpCompatibility", NEW_PERMISSIONS);
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCEPT_PETROL,
            Permission.CAN_DELIVERY_COURIER,
            Permission.CAN_EDIT_BARCODES
    );
}
