/*
 * Registers one new permission, CAN_SEE_WAITERS_DEBT, as a back-compatibility step. The
 * constructor passes the EntityManager, a fixed label and a one-element permission set to the
 * superclass.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanSeeWaitersDebtCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanSeeWaitersDebtCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_SEE_WAITERS_DEBT", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass value unchanged; the override only restates the @NotNull
        // contract.
        return super.getChangeId();
    }

    /**
     * Static, so it is set when the class is initialised, before any constructor runs, even though
     * it sits below the constructor that reads it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_SEE_WAITERS_DEBT);


}
