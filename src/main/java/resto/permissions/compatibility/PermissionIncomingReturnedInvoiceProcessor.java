/*
 * Passes three incoming-returned-invoice permissions, for create, view and realization, to the
 * superclass processor, using the class's own simple name as label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionIncomingReturnedInvoiceProcessor extends PermissionsBackCompatibilityProcessor
{
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCESS_INCOMING_RETURNED_INV_CREATE,
            Permission.CAN_ACCESS_INCOMING_RETURNED_INV_VIEW,
            Permission.CAN_ACCESS_INCOMING_RETURNED_INV_REALIZATION
    );

    /**
     * Protected, so only code in this package or a subclass can create it. getChangeId below
     * returns the inherited value unchanged.
     */
    protected PermissionIncomingReturnedInvoiceProcessor(@NotNull EntityManager em)
    {
        super(em, "PermissionIncomingReturnedInvoiceProcessor", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }
}
