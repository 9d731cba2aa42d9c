/*
 * Supplies the inherited back-compatibility processor with CAN_EXECUTE_FISCAL_REGISTER_COMMANDS as
 * its one permission and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Create permission
 */
public class PermissionCanExecuteFiscalRegisterCommandsProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanExecuteFiscalRegisterCommandsProcessor(@NotNull EntityManager em)
    {
        // Collections.singleton gives an immutable one-element set built for each instance, unlike
        // the static EnumSet fields in similar processors.
        super(em, "AddPermission CanExecuteFiscalRegisterCommands", Collections.singleton(Permission.CAN_EXECUTE_FISCAL_REGISTER_COMMANDS));
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }
}
