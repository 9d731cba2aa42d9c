/*
 * Gives the base class a compatibility step named ClosingPeriodPermission with one permission
 * wrapped in an immutable one-element set; getChangeId only delegates to the base class.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class ClosingPeriodBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected ClosingPeriodBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "ClosingPeriodPermission", Collections.singleton(Permission.CAN_CHANGE_DOCUMENTS_IN_CLOSING_PERIOD));
    }

    @Override
    @NotNull
    public String getChangeId() {
        return super.getChangeId();
    }
}
