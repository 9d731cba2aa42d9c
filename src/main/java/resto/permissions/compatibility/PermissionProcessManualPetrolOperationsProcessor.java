/*
 * Hands CAN_PROCESS_MANUAL_PETROL_OPERATIONS and a descriptive label to the superclass processor.
 * The class is package-private and does not override getChangeId.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Добавляет назначение {@link Permission#CAN_PROCESS_MANUAL_PETROL_OPERATIONS}.
 */
class PermissionProcessManualPetrolOperationsProcessor extends PermissionsBackCompatibilityProcessor
{
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
                                Permission.CAN_PROCESS_MANUAL_PETROL_OPERATIONS);

    public PermissionProcessManualPetrolOperationsProcessor(@NotNull EntityManager em)
    {
        // The label contains spaces, unlike most labels in this package, and is passed through as
        // is.
        super(em, "Added Permission CAN_PROCESS_MANUAL_PETROL_OPERATIONS",
                NEW_PERMISSIONS);
    }
}
