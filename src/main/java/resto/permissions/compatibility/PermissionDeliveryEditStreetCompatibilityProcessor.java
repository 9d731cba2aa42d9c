/*
 * Hands the superclass processor one permission, DELIVERY_EDIT_STREET, plus a name. The class is
 * package-private and adds no behaviour of its own, so all processing logic lives in the
 * superclass.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;
import resto.replication.MultipleChangeIdUsage;

/**
 * Добавляет назначение {@link Permission#DELIVERY_EDIT_STREET}.
 */
@MultipleChangeIdUsage(usageCount = 2)
class PermissionDeliveryEditStreetCompatibilityProcessor extends PermissionsBackCompatibilityProcessor
{
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.DELIVERY_EDIT_STREET);

    public PermissionDeliveryEditStreetCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddDeliveryEditStreetPermission", NEW_PERMISSIONS);
    }
}
