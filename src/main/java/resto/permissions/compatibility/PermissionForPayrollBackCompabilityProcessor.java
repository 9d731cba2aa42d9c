/*
 * Gives the superclass processor three payroll permissions, to edit and view employee payroll and
 * to pay employees, under the label PayrollPermissions. The class carries no logic beyond these
 * constructor arguments.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Назначает разрешения на работу с платежной ведомостью.
 */
public class PermissionForPayrollBackCompabilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Order in this list does not matter to EnumSet, which iterates in declaration order.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_EDIT_EMPLOYEES_PAYROLL,
            Permission.CAN_VIEW_EMPLOYEES_PAYROLL,
            Permission.CAN_PAY_TO_EMPLOYEES
    );

    public PermissionForPayrollBackCompabilityProcessor(@NotNull EntityManager em)
    {
        super(em, "PayrollPermissions", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }
}
