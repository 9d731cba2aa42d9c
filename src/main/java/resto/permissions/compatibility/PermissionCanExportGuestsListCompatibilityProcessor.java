/*
 * Configures the inherited back-compatibility processor with CAN_EXPORT_GUESTS_LIST as its sole
 * permission and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Create permission
 */
public class PermissionCanExportGuestsListCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanExportGuestsListCompatibilityProcessor(@NotNull EntityManager em)
    {
        // Unlike most neighbouring processors, this label has no AddPermission prefix; it is
        // passed exactly as written.
        super(em, "PermissionCanExportGuestsList", Collections.singleton(Permission.CAN_EXPORT_GUESTS_LIST));
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }
}
