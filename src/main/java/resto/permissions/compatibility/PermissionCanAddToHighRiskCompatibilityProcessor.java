/*
 * Compatibility step with a protected constructor that gives the base class the name AddPermission
 * CanAddToHighRisk and the CAN_ADD_TO_HIGH_RISK permission in an immutable one-element set;
 * getChangeId only delegates upward.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanAddToHighRiskCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanAddToHighRiskCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanAddToHighRisk", Collections.singleton(Permission.CAN_ADD_TO_HIGH_RISK));
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }
}
