/*
 * Gives the base class a compatibility step named FuelAcceptancePermissions with three fuel
 * acceptance permissions; getChangeId adds nothing to the inherited value.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class FuelAcceptanceBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    FuelAcceptanceBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "FuelAcceptancePermissions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    /**
     * Initialized at class load, so it is already set when the constructor passes it to the
     * superclass even though it is declared later.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_FUEL_ACCEPTANCE,
            Permission.CAN_CREATE_FUEL_ACCEPTANCE,
            Permission.CAN_MANUAL_EDIT_FUEL_ACCEPTANCE
    );

}
