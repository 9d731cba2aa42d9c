/*
 * Maps the old permission name CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF to
 * CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF through the superclass adapter, with a fixed literal as
 * change id.
 */
package resto.permissions.compatibility;

import org.jetbrains.annotations.NotNull;

/**
 * Изменяет разрешение <code>CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF</code> на <code>CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF</code>
 */
public class PermissionRenameCanStornClosedOrdersWithoutWriteoffAdapter extends RenamedPermissionsCompatibilityAdapter {

    public PermissionRenameCanStornClosedOrdersWithoutWriteoffAdapter() {
        super("CAN_STORN_CLOSED_ORDERS_WITHOUT_WRITEOFF","CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF");
    }

    @NotNull
    @Override
    public String getChangeId() {
        // This literal equals the simple class name but is not derived from it, so renaming the
        // class leaves it unchanged.
        return "PermissionRenameCanStornClosedOrdersWithoutWriteoffAdapter";
    }
}
