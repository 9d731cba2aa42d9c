/*
 * Gives the inherited back-compatibility processor CAN_PAY_AS_WAITER as its single permission and
 * a fixed label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanPayAsWaiterCompatibilityProcessor extends PermissionsBackCompatibilityProcessor
{

    protected PermissionCanPayAsWaiterCompatibilityProcessor(@NotNull EntityManager em)
    {
        super(em, "AddPermission CAN_PAY_AS_WAITER", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }

    /**
     * Static one-element EnumSet, created when the class loads and shared by every instance of
     * this processor.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_PAY_AS_WAITER);
}
