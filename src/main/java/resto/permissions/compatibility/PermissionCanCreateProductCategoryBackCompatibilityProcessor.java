/*
 * Passes CAN_CREATE_PRODUCT_CATEGORY to the inherited compatibility processing under an id written
 * inline in the constructor rather than held in a constant.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Процессор, добавляющий право {@link resto.permissions.Permission#CAN_CREATE_PRODUCT_CATEGORY}.
 */
public class PermissionCanCreateProductCategoryBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    protected PermissionCanCreateProductCategoryBackCompatibilityProcessor(@NotNull EntityManager em) {
        // The id is the class's simple name written as a literal, so renaming the class leaves it
        // unchanged; EnumSet.of creates a fresh set on each construction.
        super(em, "PermissionCanCreateProductCategoryBackCompatibilityProcessor", EnumSet.of(Permission.CAN_CREATE_PRODUCT_CATEGORY));
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass value as is.
        return super.getChangeId();
    }
}
