/*
 * Supplies the one permission CAN_VIEW_OLAP_TRANSACTIONS_REPORT to the superclass processor with
 * the label OLAPTransactionsReportPermissions, and returns the inherited change id unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Назначает разрешение на просмотр OLAP отчета по транзакциям.
 */
public class PermissionOLAPTransactionsReportBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * The financial reports processor in this package lists this same permission in its own set.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_OLAP_TRANSACTIONS_REPORT
    );

    public PermissionOLAPTransactionsReportBackCompatibilityProcessor(@NotNull EntityManager em)
    {
        super(em, "OLAPTransactionsReportPermissions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }
}
