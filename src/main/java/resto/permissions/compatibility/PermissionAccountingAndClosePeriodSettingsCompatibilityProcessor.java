/*
 * Publicly constructible compatibility step that hands the base class one name string and two
 * permissions: editing accounting settings and viewing close period settings. getChangeId returns
 * the inherited value unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionAccountingAndClosePeriodSettingsCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionAccountingAndClosePeriodSettingsCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanViewOrEditAccountingAndClosePeriodSettingsPermission", NEW_PERMISSIONS);
    }

    @Override
    @NotNull
    public String getChangeId() {
        return super.getChangeId();
    }

    /**
     * Created once per class, so every instance passes the same set object to the superclass.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_EDIT_ACCOUNTING_SETTINGS,
            Permission.CAN_VIEW_CLOSE_PERIOD_SETTINGS
    );
}
