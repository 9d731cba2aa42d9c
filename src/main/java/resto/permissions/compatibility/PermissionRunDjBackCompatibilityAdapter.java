/*
 * Removes the permission name CAN_RUN_DJ through the superclass adapter. The change id is a fixed
 * descriptive literal.
 */
package resto.permissions.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Удаляет разрешение CAN_RUN_DJ
 */
public class PermissionRunDjBackCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter {
    /**
     * An immutable one-element set, shared by every instance.
     */
    private static final Set<String> REMOVE_PERMISSIONS = Collections.singleton("CAN_RUN_DJ");

    public PermissionRunDjBackCompatibilityAdapter() {
        super(REMOVE_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "Remove permission CAN_RUN_DJ";
    }
}
