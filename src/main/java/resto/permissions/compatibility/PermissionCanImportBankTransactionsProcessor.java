/*
 * Gives the inherited back-compatibility processor CAN_IMPORT_BANK_TRANSACTIONS as its only
 * permission, plus the entity manager and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Create permission
 */
public class PermissionCanImportBankTransactionsProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanImportBankTransactionsProcessor(@NotNull EntityManager em)
    {
        // The singleton set is immutable and is built anew for each instance.
        super(em, "AddPermissions CanImportBankTransactions", Collections.singleton(Permission.CAN_IMPORT_BANK_TRANSACTIONS));
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }
}
