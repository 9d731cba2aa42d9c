/*
 * Supplies three report-viewing permissions, for the balance sheet, PANDL and OLAP transactions
 * reports, to the superclass processor with the label FinancialReportsPermissions. It returns the
 * inherited change id unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Назначает разрешения на просмотр финансовых отчетов.
 */
public class PermissionForFinancialReportsBackCompabilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * CAN_VIEW_OLAP_TRANSACTIONS_REPORT also appears in the OLAP transactions processor of this
     * package, so both processors pass it on.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_BALANCE_SHEET_REPORT,
            Permission.CAN_VIEW_PANDL_REPORT,
            Permission.CAN_VIEW_OLAP_TRANSACTIONS_REPORT
    );

    public PermissionForFinancialReportsBackCompabilityProcessor(@NotNull EntityManager em)
    {
        super(em, "FinancialReportsPermissions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }
}
