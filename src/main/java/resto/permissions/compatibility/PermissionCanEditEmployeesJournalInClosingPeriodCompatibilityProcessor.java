/*
 * Package-private processor that gives the superclass CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD
 * under a change id built from that constant's name; getChangeId is not overridden.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Зависимость обратной совместимости для процессора, добавляющего разрешение
 * {@code Permission.CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD}.
 */
class PermissionCanEditEmployeesJournalInClosingPeriodCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * Although public, it is reachable only inside this package, because the class is
     * package-private.
     */
    public PermissionCanEditEmployeesJournalInClosingPeriodCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    /**
     * Pairs the plural "AddPermissions" prefix with the upper-case constant name.
     */
    private static final String CHANGE_ID = "AddPermissions CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD";
    /**
     * A static set, so the same instance goes to every processor of this class.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD);
}
