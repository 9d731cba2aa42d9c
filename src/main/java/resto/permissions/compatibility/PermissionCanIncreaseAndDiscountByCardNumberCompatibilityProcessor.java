/*
 * Supplies the inherited back-compatibility processor with
 * CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER as its one permission and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanIncreaseAndDiscountByCardNumberCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Protected constructor, so instances come only from this package or from subclasses; the
     * static set below is already initialised when it runs.
     */
    protected PermissionCanIncreaseAndDiscountByCardNumberCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER);
}
