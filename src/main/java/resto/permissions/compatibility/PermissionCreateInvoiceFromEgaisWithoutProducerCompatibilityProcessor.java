/*
 * Back-compatibility processor for the single permission
 * CAN_CREATE_INVOICE_FROM_EGAIS_WITHOUT_PRODUCER. The constructor forwards the EntityManager, a
 * fixed label and a static set to the superclass.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCreateInvoiceFromEgaisWithoutProducerCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCreateInvoiceFromEgaisWithoutProducerCompatibilityProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermission CanCreateInvoiceFromEgaisWithoutProducer",
                NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }

    /**
     * Static, so it is initialised at class load before any constructor reads it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CREATE_INVOICE_FROM_EGAIS_WITHOUT_PRODUCER);
}
