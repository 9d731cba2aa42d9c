/*
 * Configures the base back-compatibility processor for the four service permissions under the
 * "ServicePermissions" name, passing the entity manager through unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class ServicesCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_CREATE_AND_EDIT_SERVICES,
            Permission.CAN_VIEW_SERVICES,
            Permission.CAN_CREATE_AND_EDIT_SERVICES_WITHOUT_PROCESSING,
            Permission.CAN_PROCESS_SERVICES
    );

    protected ServicesCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "ServicePermissions", NEW_PERMISSIONS);
    }
}
