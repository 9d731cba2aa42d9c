/*
 * Hands the inherited back-compatibility processor one permission,
 * CAN_EDIT_PROCESSED_PRODUCTIONORDER, together with the entity manager and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditProcessedProductionOrderProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanEditProcessedProductionOrderProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanEditProcessedProductionOrder", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Adds nothing to the superclass: the value returned is exactly what the inherited method
        // produces.
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_PROCESSED_PRODUCTIONORDER);

}
