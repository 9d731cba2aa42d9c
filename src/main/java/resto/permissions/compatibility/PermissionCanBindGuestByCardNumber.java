/*
 * Compatibility step named PermissionCanBindGuestByCardNumber, the same text as the class name,
 * for one permission in an immutable singleton set; getChangeId only defers to the base class.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanBindGuestByCardNumber extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanBindGuestByCardNumber(@NotNull EntityManager em) {
        super(em, "PermissionCanBindGuestByCardNumber", Collections.singleton(Permission.CAN_BIND_GUEST_BY_CARD_NUMBER));
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }
}
