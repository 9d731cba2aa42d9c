/*
 * Supplies DELIVERY_RATE and a name to the superclass processor, and exposes the inherited change
 * id unchanged.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Предоставляет {@link resto.permissions.Permission#DELIVERY_RATE}.
 */
public class PermissionDeliveryRateProcessor extends PermissionsBackCompatibilityProcessor {
    protected PermissionDeliveryRateProcessor(@NotNull EntityManager em) {
            // Sets.newHashSet builds a fresh mutable HashSet on each construction instead of
            // sharing one static set.
            super(em, "AddPermission DELIVERY_RATE", Sets.newHashSet(Permission.DELIVERY_RATE));
    }

    @Override
    @NotNull
    public String getChangeId() {
        return super.getChangeId();
    }
}
