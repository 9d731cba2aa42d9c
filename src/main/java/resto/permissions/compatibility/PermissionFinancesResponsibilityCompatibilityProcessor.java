/*
 * Passes a single invoice-payment permission and the label AddFinancesResponsibilityPermissions to
 * the superclass processor, which holds all the logic. The overriding getChangeId returns the
 * inherited result unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Назначает разрешение на доступ к оплате накладных.
 */
public class PermissionFinancesResponsibilityCompatibilityProcessor extends PermissionsBackCompatibilityProcessor
{
    /**
     * Static, so every object of this class passes the same set instance.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCESS_INVOICE_PAYMENT
    );

    public PermissionFinancesResponsibilityCompatibilityProcessor(@NotNull EntityManager em)
    {
        super(em, "AddFinancesResponsibilityPermissions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }
}
