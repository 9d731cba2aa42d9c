/*
 * Sets up the shared permission back-compatibility processor for the three plugin visibility
 * permissions: admin plugins, the plugins button and user plugins. The change id is the class
 * name, and getChangeId only returns the parent's stored copy of it.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionsShowPluginsBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionsShowPluginsBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "PermissionsShowPluginsBackCompatibilityProcessor", NEW_PERMISSIONS);
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.SHOW_ADMIN_PLUGINS,
            Permission.SHOW_PLUGINS_BUTTON, Permission.SHOW_USER_PLUGINS);

    @Override
    public @NotNull String getChangeId() {
        return super.getChangeId();
    }
}
