/*
 * Package-private processor whose only content is the change id and the one-permission set for
 * CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY, both passed to the superclass; getChangeId is
 * inherited without an override.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Обратно совместимый процессор для {@link resto.permissions.Permission#CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY}.
 */
class PermissionCanCreateDocumentsOutOfInventoryDayCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Hands the EntityManager through untouched.
     */
    public PermissionCanCreateDocumentsOutOfInventoryDayCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    private static final String CHANGE_ID = "AddPermission CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY";
    /**
     * A static set, so the same instance goes to every processor of this class.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CREATE_DOCUMENTS_OUT_OF_INVENTORY_DAY);
}
