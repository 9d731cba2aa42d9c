/*
 * Passes CAN_VIEW_QUICK_MENU and a label to the superclass processor, and returns the inherited
 * change id unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Добавляет разрешение видеть быстрые ярлыки в меню.
 */
public class PermissionQuickLabelsProcessor extends PermissionsBackCompatibilityProcessor
{
    protected PermissionQuickLabelsProcessor(@NotNull EntityManager em)
    {
        // Reading NEW_PERMISSIONS before its declaration works because static fields are
        // initialised when the class loads, before any constructor runs.
        super(em, "PermissionQuickLabelProcessor", NEW_PERMISSIONS);
    }

    @Override
    @NotNull
    public String getChangeId()
    {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_QUICK_MENU);
}
