/*
 * Passes CAN_EXPORT_BANK_TRANSACTIONS, the entity manager and a fixed label to the inherited
 * back-compatibility processor; this class only configures it.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanExportBankTransactionsCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanExportBankTransactionsCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanExportBankTransactions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Overrides only to return the inherited value as it is.
        return super.getChangeId();
    }

    /**
     * Static, so it is created once when the class loads and is shared by all instances.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EXPORT_BANK_TRANSACTIONS);

}
