/*
 * Supplies view and edit permissions for scheduled incomings to the superclass processor under the
 * label ScheduledIncomingsPermissions. getChangeId returns the inherited value unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Назначает разрешения на просмотр и редактирование запланированных поступлений.
 */
public class PermissionScheduledIncomingsProcessor extends PermissionsBackCompatibilityProcessor
{
    protected PermissionScheduledIncomingsProcessor(@NotNull EntityManager em)
    {
        // NEW_PERMISSIONS is declared below but is already set here, because static initialisation
        // finishes before any instance is built.
        super(em, "ScheduledIncomingsPermissions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_SCHEDULED_INCOMINGS,
            Permission.CAN_EDIT_SCHEDULED_INCOMINGS
    );
}
