/*
 * Converts serialized User and Role entities when permissions are dropped from the model. upgrade
 * deletes each entry in the "permissions" map whose key is in the removed set. downgrade works the
 * other way: it recreates removed permissions by copying the state of a basic permission linked to
 * them through copyOnDowngrade. The removed set comes from the subclass constructor. With no
 * copyOnDowngrade calls, downgrade never changes an entity.
 */
package resto.permissions.compatibility;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер для удалённых прав и их совместимости.
 */
public abstract class RemovedPermissionsCompatibilityAdapter implements ModelChangeAdapter {

    /**
     * Both the upgrade and downgrade directions apply only to these two entity classes.
     */
    private static final Set<String> PERMISSION_OWNER_CLASSES = ImmutableSet.of("User", "Role");

    @VisibleForTesting
    static final String PROPERTY_PERMISSIONS = "permissions";

    /**
     * Permission names compared against the string value of each map key.
     */
    private final Set<String> removedPermissions;

    // [Базовое право -> Удаляемые права],
    // каждое удаляемое право привязано не более чем к одному базовому
    private final Multimap<String, String> basicToRemovedPermissionsMap;

    protected RemovedPermissionsCompatibilityAdapter(Set<String> removedPermissions) {
        this.removedPermissions = removedPermissions;
        basicToRemovedPermissionsMap = HashMultimap.create();
    }

    /**
     * Links a removed permission to the basic permission whose state it receives on downgrade.
     * Guava's checks throw IllegalArgumentException if the removed permission is not in the
     * removed set or is already linked, which enforces the one-basic-permission rule.
     */
    protected void copyOnDowngrade(String basicPermission, String removedPermission) {
        Preconditions.checkArgument(removedPermissions.contains(removedPermission));
        Preconditions.checkArgument(!basicToRemovedPermissionsMap.containsValue(removedPermission));
        basicToRemovedPermissionsMap.put(basicPermission, removedPermission);
    }

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return PERMISSION_OWNER_CLASSES;
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return PERMISSION_OWNER_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue permissionsProperty = entity.getProperty(PROPERTY_PERMISSIONS);
        // Removes entries from a copy and writes it back only when something was removed. Example:
        // with CAN_IMPORT_FROM_R_KEEPER removed, {A, CAN_IMPORT_FROM_R_KEEPER} becomes {A} and the
        // method returns true; {A} alone returns false.
        Map<XMLValue, XMLValue> permissions = Maps.newHashMap(permissionsProperty.getMapValue());

        Iterator<Map.Entry<XMLValue, XMLValue>> iterator = permissions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<XMLValue, XMLValue> entry = iterator.next();
            if (removedPermissions.contains(entry.getKey().getStringValue())) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            permissionsProperty.setMapValue(permissions);
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Returns early when nothing is linked, before the property is read.
        if (basicToRemovedPermissionsMap.isEmpty()) {
            return false;
        }

        boolean changed = false;
        XMLValue permissionsProperty = entity.getProperty(PROPERTY_PERMISSIONS);
        Map<XMLValue, XMLValue> permissions = permissionsProperty.getMapValue();
        Map<XMLValue, XMLValue> permissionsToAdd = Maps.newHashMap();

        // Each entry whose key is a basic permission adds one entry per linked removed permission,
        // with the same state. Example: with B linked to R1 and R2 and B in state S, the map gains
        // R1=S and R2=S.
        for (Map.Entry<XMLValue, XMLValue> entry : permissions.entrySet()) {
            Collection<String> removedPermissionsForCurrentBasicPermission
                    = basicToRemovedPermissionsMap.get(entry.getKey().getStringValue());
            if (!removedPermissionsForCurrentBasicPermission.isEmpty()) {
                for (String removedPermission : removedPermissionsForCurrentBasicPermission) {
                    // New keys are string values named "k". They are collected separately, because
                    // putting them into the map being iterated could raise
                    // ConcurrentModificationException.
                    permissionsToAdd.put(XMLValue.newStringValue("k", removedPermission), entry.getValue());
                }
                changed = true;
            }
        }

        if (changed) {
            // putAll overwrites any removed permission already in the map with the state of its
            // basic permission.
            permissions = Maps.newHashMap(permissions);
            permissions.putAll(permissionsToAdd);
            permissionsProperty.setMapValue(permissions);
        }

        return changed;
    }
}
