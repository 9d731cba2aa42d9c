/*
 * Hands CAN_IGNORE_PRICE_SCHEDULE and a fixed label to the inherited back-compatibility processor.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanIgnorePriceListScheduleCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Package-private constructor, so only classes in this package can create the processor.
     */
    PermissionCanIgnorePriceListScheduleCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_IGNORE_PRICE_LIST_SCHEDULE", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    /**
     * Initialised once when the class loads, before the constructor reads it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_IGNORE_PRICE_SCHEDULE);
}
