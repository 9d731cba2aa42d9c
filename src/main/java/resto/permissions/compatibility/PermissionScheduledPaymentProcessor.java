/*
 * Gives the superclass processor five scheduled-payment permissions under the label
 * ScheduledPaymentPermissions: edit and view for payment requests, edit and view for payments, and
 * viewing the chart. getChangeId delegates unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionScheduledPaymentProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionScheduledPaymentProcessor(@NotNull EntityManager em) {
        super(em, "ScheduledPaymentPermissions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    /**
     * Declared after the constructor but initialised at class load, so the constructor never sees
     * null here.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST,
            Permission.CAN_VIEW_SCHEDULED_PAYMENTS_REQUEST,
            Permission.CAN_EDIT_SCHEDULED_PAYMENTS,
            Permission.CAN_VIEW_SCHEDULED_PAYMENTS,
            Permission.CAN_VIEW_SCHEDULED_PAYMENTS_CHART);
}
