/*
 * Hands CAN_DELETE_EXTERNAL_PAYMENTS to the inherited processing under a fixed change id, building
 * its permission set with Guava instead of a static EnumSet.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Процессор для выставления обратной совместимости для {@link Permission#CAN_DELETE_EXTERNAL_PAYMENTS}
 */
public class PermissionCanDeleteExternalPaymentsCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanDeleteExternalPaymentsCompatibilityProcessor(@NotNull EntityManager em) {
        // Sets.newHashSet returns a new mutable HashSet on each call, so each instance gets its
        // own set rather than a shared static one.
        super(em, CHANGE_ID, Sets.newHashSet(Permission.CAN_DELETE_EXTERNAL_PAYMENTS));
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass value unchanged.
        return super.getChangeId();
    }

    private static final String CHANGE_ID = "AddPermission CAN_DELETE_EXTERNAL_PAYMENTS";
}
