/*
 * Supplies the permission CAN_CHANGE_COMMENT_PRINTED and a fixed change id, together with an
 * EntityManager, to the inherited processing in PermissionsBackCompatibilityProcessor; the class
 * adds no logic beyond choosing these two constants.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Обратно совместимый процессор для установки права {@link resto.permissions.Permission#CAN_CHANGE_COMMENT_PRINTED}.
 */
public class PermissionCanChangeCommentPrintedProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Protected, so only code in this package or a subclass can build it; the EntityManager is
     * forwarded exactly as given.
     */
    protected PermissionCanChangeCommentPrintedProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass value unchanged; the override only restates the @NotNull contract
        // on this class.
        return super.getChangeId();
    }

    private static final String CHANGE_ID = "AddPermission CAN_CHANGE_COMMENT_PRINTED";
    /**
     * EnumSet.of yields a mutable set, and being static, the same instance is handed to every
     * processor of this class.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CHANGE_COMMENT_PRINTED);
}
