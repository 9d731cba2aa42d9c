/*
 * Hands three access permissions, for schedules, attendances and bonuses and penalties, to the
 * superclass processor under the class's own simple name. getChangeId adds nothing beyond the
 * inherited value.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Назначает разрешения на доступ к сменам, явкам и бонусам и штрафам.
 */
public class PermissionEmployeesJournalBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor
{
    /**
     * EnumSet iterates these three constants in enum declaration order, whatever order they are
     * written in here.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCESS_SCHEDULES,
            Permission.CAN_ACCESS_ATTENDANCES,
            Permission.CAN_ACCESS_BONUSES_AND_PENALTIES
    );

    public PermissionEmployeesJournalBackCompatibilityProcessor(@NotNull EntityManager em)
    {
        super(em, "PermissionEmployeesJournalBackCompatibilityProcessor", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }
}
