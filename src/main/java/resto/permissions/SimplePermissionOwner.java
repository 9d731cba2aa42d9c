/*
 * Base persisted entity holding an administrator flag and an EnumMap from permission to state. It
 * answers whether a permission is allowed, allowed where responsible, or denied. Each mutator
 * brackets its change between updating() and update(). An administrator is allowed everything and
 * denied nothing, whatever the map holds. A missing entry counts as neither allowed nor denied.
 */
package resto.permissions;

import com.google.common.base.Predicate;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.localization.LocalizedMessages;

@MappedSuperclass
@AccessType("field")
public abstract class SimplePermissionOwner extends LocalizableNamePersistedEntity implements PermissionOwner {

    @DefaultBool(false)
    private boolean administrator;

    @NotNull
    protected Map<Permission, PermissionState> permissions = new EnumMap<>(Permission.class);

    protected SimplePermissionOwner() {
    }

    protected SimplePermissionOwner(Guid id) {
        super(id, "");
    }

    protected SimplePermissionOwner(Guid id, String name) {
        super(id, name);
    }

    protected SimplePermissionOwner(Guid id, LocalizedMessages resourceId) {
        super(id, resourceId);
    }

    // DEFAULT is stored as the absence of an entry
    public void setPermission(Permission permission, PermissionState state) {
        // Pairs with update() below and is called before any change to the map.
        updating();
        if (state == PermissionState.DEFAULT) {
            permissions.remove(permission);
        } else {
            permissions.put(permission, state);
        }
        update();
    }

    /**
     * A read-only view backed by the live map, so later changes show through it.
     */
    public Map<Permission, PermissionState> getPermissions() {
        return Collections.unmodifiableMap(permissions);
    }

    /**
     * Unlike setPermission, a DEFAULT state is stored as an explicit entry. The queries still read
     * it like a missing entry, because they compare only against ALLOW, WHERE_RESPONSIBLE and
     * DENY.
     */
    public void addPermission(Permission permission, PermissionState state) {
        updating();
        permissions.put(permission, state);
        update();
    }

    public void addPermissions(Map<Permission, PermissionState> permissionsMap) {
        updating();
        permissions.putAll(permissionsMap);
        update();
    }

    /**
     * Clears and then delegates to addPermissions, which nests its own updating/update pair.
     * DEFAULT values in newPermissions stay as entries.
     */
    public void setPermissions(Map<Permission, PermissionState> newPermissions) {
        updating();
        permissions.clear();
        addPermissions(newPermissions);
        update();
    }

    /**
     * A null permission gets null from EnumMap.get, so the result is false unless the owner is
     * administrator.
     */
    public boolean allowed(@Nullable Permission permission) {
        return administrator || permissions.get(permission) == PermissionState.ALLOW;
    }

    /**
     * ALLOW also satisfies this check. For example, a permission stored as ALLOW gives allowed and
     * allowedWhereResponsible both true, while WHERE_RESPONSIBLE gives only the latter.
     */
    public boolean allowedWhereResponsible(@Nullable Permission permission) {
        return administrator || permissions.get(permission) == PermissionState.WHERE_RESPONSIBLE || permissions.get(permission) == PermissionState.ALLOW;
    }

    /**
     * Only an explicit DENY counts. A missing or DEFAULT entry is neither allowed nor denied.
     */
    public boolean denied(@Nullable Permission permission) {
        return !administrator && permissions.get(permission) == PermissionState.DENY;
    }

    protected static void checkResponsiblePermission(Permission permission) {
        if (!permission.isResponsiblePermission())
            throw RestoException.format("%s isn't responsible permission", permission);
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        updating();
        this.administrator = administrator;
        update();
    }

    /**
     * The predicate calls allowed() on each test, so it reflects the owner's state at evaluation
     * time, not at creation.
     */
    public Predicate<Permission> createAllowedPermissionPredicate() {
        return permission -> allowed(permission);
    }
}
