/*
 * Package-private compatibility step named DisassemblePermissions for the three disassemble access
 * permissions; it keeps the inherited getChangeId.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class DisassemblePermissionsBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected DisassemblePermissionsBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "DisassemblePermissions", NEW_PERMISSIONS);
    }

    /**
     * Static, so it is initialized when the class loads, before the constructor above reads it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCESS_DISASSEMBLES_CREATE,
            Permission.CAN_ACCESS_DISASSEMBLES_REALIZATION,
            Permission.CAN_ACCESS_DISASSEMBLES_VIEW
    );
}
