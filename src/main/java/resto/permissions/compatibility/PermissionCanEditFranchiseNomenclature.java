/*
 * Supplies the inherited back-compatibility processor with one permission,
 * CAN_EDIT_FRANCHISE_NOMENCLATURE, and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditFranchiseNomenclature extends PermissionsBackCompatibilityProcessor {

    public PermissionCanEditFranchiseNomenclature(@NotNull EntityManager em) {
        super(em, "AddPermissions CanEditFranchiseNomenclaturePermission", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    /**
     * This set is static, so it is built when the class loads, before the constructor above reads
     * it. Declaring it after the constructor is therefore harmless.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_FRANCHISE_NOMENCLATURE);

}
