/*
 * Hands CAN_CREATE_KITCHEN_ORDERS and a change id spelled after that constant to
 * PermissionsBackCompatibilityProcessor, which receives them with an EntityManager at
 * construction.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Процессор для установки права {@link Permission#CAN_CREATE_KITCHEN_ORDERS}.
 */
public class PermissionCanCreateKitchenOrdersViaApiCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Protected: only this package or a subclass can create it.
     */
    protected PermissionCanCreateKitchenOrdersViaApiCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Delegates to the superclass without change.
        return super.getChangeId();
    }

    private static final String CHANGE_ID = "AddPermission CAN_CREATE_KITCHEN_ORDERS";
    /**
     * One static set shared by all instances.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CREATE_KITCHEN_ORDERS);
}
