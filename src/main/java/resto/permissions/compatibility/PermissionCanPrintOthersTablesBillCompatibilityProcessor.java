/*
 * Hands CAN_PRINT_OTHERS_TABLES_BILL, the entity manager and a fixed label to the inherited
 * back-compatibility processor.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanPrintOthersTablesBillCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanPrintOthersTablesBillCompatibilityProcessor(@NotNull EntityManager em)
    {
        // Each argument after the entity manager is constant, so all instances receive the same
        // label and permission set.
        super(em, "AddPermission CAN_PRINT_OTHERS_TABLES_BILL", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_PRINT_OTHERS_TABLES_BILL);

}
