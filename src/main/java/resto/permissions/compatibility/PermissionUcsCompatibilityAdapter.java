/*
 * Strips four retired import/export permissions from serialized User and Role records when they
 * are upgraded. The constructor registers no downgrade mappings, so the inherited downgrade
 * returns false and leaves entities as they are.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Адаптер изменений версий, удаляющих права для связи с УСС.
 */
public class PermissionUcsCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter {

    public PermissionUcsCompatibilityAdapter() {
        super(REMOVED_PERMISSIONS);
    }

    @Override
    public @NotNull String getChangeId() {
        return "PermissionUcsCompatibilityAdapter";
    }

    /**
     * Filled by the static block during class initialisation, so the set is ready by the time any
     * constructor passes it to super.
     */
    private static final Set<String> REMOVED_PERMISSIONS;

    static {
        REMOVED_PERMISSIONS = Sets.newHashSet("CAN_IMPORT_FROM_R_KEEPER", "CAN_SETUP_IMPORT_FROM_R_KEEPER",
                "CAN_EXPORT_TO_STORE_HOUSE", "CAN_SETUP_EXPORT_TO_STORE_HOUSE"
        );
    }
}
