/*
 * Hands the shared permissions base class a compatibility step named CashFlowReportsPermissions,
 * covering viewing the cash flow report and editing cash flow articles. The constructor is
 * package-private, so only code in this package can create it.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class CashFlowReportsBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    CashFlowReportsBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "CashFlowReportsPermissions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_CASH_FLOW_REPORT,
            Permission.CAN_EDIT_CASH_FLOW_ARTICLES
    );

}
