/*
 * Sets up the shared permission back-compatibility processor for the three production order
 * permissions: create, realization and view. The change id is "ProductionOrderPermissions".
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class ProductionOrderBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCESS_PRODUCTIONORDER_CREATE,
            Permission.CAN_ACCESS_PRODUCTIONORDER_REALIZATION,
            Permission.CAN_ACCESS_PRODUCTIONORDER_VIEW
    );

    ProductionOrderBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "ProductionOrderPermissions", NEW_PERMISSIONS);
    }
}
