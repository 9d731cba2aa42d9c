/*
 * Hands the id "AddPermission CAN_CHANGE_WEIGHT" and a one-element permission set to the
 * superclass, passing them once per instance through the constructor along with an EntityManager.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Зависимость обратной совместимости для процессора, добавляющего разрешение
 * {@link resto.permissions.Permission#CAN_CHANGE_WEIGHT}.
 */
public class PermissionCanChangeWeightBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * Public, so unlike the protected constructors it can be called from outside this package; the
     * EntityManager is forwarded as given.
     */
    public PermissionCanChangeWeightBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns exactly what the superclass returns.
        return super.getChangeId();
    }

    private static final String CHANGE_ID = "AddPermission CAN_CHANGE_WEIGHT";
    /**
     * A single static set shared by every instance of this class.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS =  EnumSet.of(Permission.CAN_CHANGE_WEIGHT);
}
