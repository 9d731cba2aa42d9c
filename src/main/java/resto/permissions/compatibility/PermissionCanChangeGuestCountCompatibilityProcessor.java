/*
 * Feeds the permission CAN_CHANGE_GUEST_COUNT and its change id into the shared
 * PermissionsBackCompatibilityProcessor logic at construction, with no behaviour of its own.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Процессор для выставления обратной совместимости для {@link Permission#CAN_CHANGE_GUEST_COUNT}
 */
public class PermissionCanChangeGuestCountCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * The static constants below are set by class initialisation before any instance is built, so
     * neither argument reaches the superclass as null.
     */
    protected PermissionCanChangeGuestCountCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Pure delegation to the superclass result.
        return super.getChangeId();
    }

    private static final String CHANGE_ID = "AddPermission CAN_CHANGE_GUEST_COUNT";
    /**
     * One static set shared by all instances.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CHANGE_GUEST_COUNT);
}
