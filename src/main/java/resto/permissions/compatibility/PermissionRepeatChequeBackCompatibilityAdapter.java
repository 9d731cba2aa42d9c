/*
 * Removes the permission name CAN_REPEAT_CHEQUE through the superclass adapter and reports a fixed
 * literal as change id.
 */
package resto.permissions.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Удаляет разрешение CAN_REPEAT_CHEQUE
 */
public class PermissionRepeatChequeBackCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter {
    /**
     * Collections.singleton gives an immutable one-element set.
     */
    private static final Set<String> REMOVE_PERMISSIONS = Collections.singleton("CAN_REPEAT_CHEQUE");

    public PermissionRepeatChequeBackCompatibilityAdapter() {
        super(REMOVE_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "Remove permission CAN_REPEAT_CHEQUE";
    }
}
