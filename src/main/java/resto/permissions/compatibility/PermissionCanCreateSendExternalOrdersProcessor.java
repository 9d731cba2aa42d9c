/*
 * Unlike the other processors, its change id covers two permissions: CAN_CREATE_EXTERNAL_ORDERS
 * and CAN_SEND_EXTERNAL_ORDERS go in one set to the superclass, so both are filed under one id.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Зависимость обратной совместимости для процессора, добавляющего разрешения
 * {@link resto.permissions.Permission#CAN_CREATE_EXTERNAL_ORDERS} и
 * {@link resto.permissions.Permission#CAN_SEND_EXTERNAL_ORDERS}.
 */
class PermissionCanCreateSendExternalOrdersProcessor extends  PermissionsBackCompatibilityProcessor {
    /**
     * A public constructor on a package-private class, so construction still stays within this
     * package.
     */
    public PermissionCanCreateSendExternalOrdersProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    private static final String CHANGE_ID = "AddPermissions CAN_CREATE_EXTERNAL_ORDERS CAN_SEND_EXTERNAL_ORDERS";
    /**
     * EnumSet iterates in the enum's declaration order, not in the order the constants are listed
     * here.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_CREATE_EXTERNAL_ORDERS, Permission.CAN_SEND_EXTERNAL_ORDERS);
}
