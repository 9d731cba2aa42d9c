/*
 * Configures the inherited back-compatibility processor with the single permission
 * CAN_IMPORT_FROM_RMS and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanImportFromRmsProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanImportFromRmsProcessor(@NotNull EntityManager em)
    {
        // The label is the class's own simple name written as a literal, so renaming the class
        // does not change it.
        super(em, "PermissionCanImportFromRmsProcessor", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_IMPORT_FROM_RMS);

}
