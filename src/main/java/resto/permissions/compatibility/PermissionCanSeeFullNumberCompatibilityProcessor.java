/*
 * Supplies the inherited back-compatibility processor with CAN_SEE_FULL_NUMBER as its only
 * permission and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanSeeFullNumberCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    protected PermissionCanSeeFullNumberCompatibilityProcessor(@NotNull EntityManager em)
    {
        // Protected constructor; the immutable singleton set is created for each instance rather
        // than held in a static field.
        super(em, "AddPermission CanSeeFullNumber", Collections.singleton(Permission.CAN_SEE_FULL_NUMBER));
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }

}
