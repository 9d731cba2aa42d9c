/*
 * Compatibility adapter for two removed permissions. It differs from the add processors: it takes
 * no EntityManager, names the permissions as plain strings and returns its own fixed change id.
 */
package resto.permissions.compatibility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PermissionDeleteAndMoveFromBillBackCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter {

    public PermissionDeleteAndMoveFromBillBackCompatibilityAdapter() {
        super(REMOVE_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // A fixed literal, not derived from the permission set, so editing the set leaves this id
        // as it is.
        return "Remove permissions AN_DELETE_FROM_BILL and CAN_MOVE_FROM_BILL";
    }

    /**
     * A HashSet built from Arrays.asList, so any repeated names collapse into one entry and
     * iteration order is not fixed.
     */
    private static final Set<String> REMOVE_PERMISSIONS =
            new HashSet<String>(Arrays.asList("CAN_DELETE_FROM_BILL", "CAN_MOVE_FROM_BILL"));

}
