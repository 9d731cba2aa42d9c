/*
 * Hands the superclass adapter two permission names to remove and returns a fixed literal as
 * change id. Unlike the processors, it takes no EntityManager.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Удаляет разрешения CAN_VIEW_FRONT_CLIENT и CAN_EDIT_FRONT_CLIENT
 */
public class PermissionFrontClientsCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter
{
    /**
     * Held as strings, so the names need not exist as Permission constants.
     */
    private static final Set<String> REMOVED_PERMISSIONS;

    static {
        REMOVED_PERMISSIONS = Sets.newHashSet("CAN_VIEW_FRONT_CLIENT", "CAN_EDIT_FRONT_CLIENT");
    }

    public PermissionFrontClientsCompatibilityAdapter()
    {
        super(REMOVED_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return "PermissionFrontClientsCompatibilityAdapter";
    }
}
