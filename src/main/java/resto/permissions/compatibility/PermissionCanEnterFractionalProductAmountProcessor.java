/*
 * Feeds the inherited back-compatibility processor the single permission
 * CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT, with the entity manager and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEnterFractionalProductAmountProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanEnterFractionalProductAmountProcessor(@NotNull EntityManager em) {
        // Both arguments after the entity manager are constants, so every instance is configured
        // identically.
        super(em, "AddPermissions CanEnterFractionalProductAmount", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT);

}
