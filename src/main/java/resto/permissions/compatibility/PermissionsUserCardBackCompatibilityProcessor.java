/*
 * Sets up the shared permission back-compatibility processor for the user card access permissions.
 * On replication, these values are reset to DEFAULT when the source is a chain node, and restored
 * from the stored owner otherwise.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionsUserCardBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionsUserCardBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "PermissionsUserCardBackCompatibilityProcessor", NEW_PERMISSIONS);
    }

    @Override
    public @NotNull String getChangeId() {
        return super.getChangeId();
    }

    /**
     * Covers each user card section plus the standalone medical analysis access. Adding a
     * permission here makes replication reset it or restore it in the same way as the others.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS
            = EnumSet.of(Permission.CAN_ACCESS_USER_CARD_MAIN,
            Permission.CAN_ACCESS_USER_CARD_ADDITIONAL_INFORMATION,
            Permission.CAN_ACCESS_USER_CARD_PASSPORT,
            Permission.CAN_ACCESS_USER_CARD_PHOTO,
            Permission.CAN_ACCESS_USER_CARD_AVAILABILITY,
            Permission.CAN_ACCESS_USER_CARD_MEDICAL_ANALYSIS,
            Permission.CAN_ACCESS_USER_CARD_PRICE_CONTROL,
            Permission.CAN_ACCESS_USER_CARD_JUR_PERSON,
            Permission.CAN_ACCESS_MEDICAL_ANALYSIS);
}
