/*
 * Gives the base class a compatibility step named FuelGagingPermissions for the view and create
 * fuel gaging permissions; only classes in this package can construct it, and getChangeId returns
 * the inherited value.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class FuelGagingBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    FuelGagingBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "FuelGagingPermissions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_FUEL_GAGING,
            Permission.CAN_CREATE_FUEL_GAGING
    );

}
