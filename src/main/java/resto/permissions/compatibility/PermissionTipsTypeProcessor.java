/*
 * Supplies CAN_EDIT_TIPS_TYPE to the superclass processor with the class's simple name as label,
 * and returns the inherited change id unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Предоставляет {@link Permission#CAN_EDIT_TIPS_TYPE}.
 */
public class PermissionTipsTypeProcessor extends PermissionsBackCompatibilityProcessor
{
    protected PermissionTipsTypeProcessor(@NotNull EntityManager em)
    {
        super(em, "PermissionTipsTypeProcessor", NEW_PERMISSIONS);
    }

    @Override
    @NotNull
    public String getChangeId()
    {
        return super.getChangeId();
    }

    /**
     * Static, so it is set at class load even though the constructor above reads it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_TIPS_TYPE);
}
