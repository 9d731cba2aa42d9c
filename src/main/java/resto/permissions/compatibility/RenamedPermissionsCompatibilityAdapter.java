/*
 * Renames permission keys inside the "permissions" map property of User and Role entities during
 * model conversion. Upgrade applies the old-to-new map, and downgrade applies its inverse, which
 * the constructor builds and checks. Both directions go through doUpdate. It rewrites matching
 * keys and writes the map back only when at least one key was renamed.
 */
package resto.permissions.compatibility;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.Exceptions;

public abstract class RenamedPermissionsCompatibilityAdapter implements ModelChangeAdapter {
    private final Map<String, String> newNameOldNameMap;
    private final Map<String, String> oldNameNewNameMap;

    protected RenamedPermissionsCompatibilityAdapter(@NotNull String oldName, @NotNull String newName) {
        // Convenience form for a single rename: it wraps the one pair in a map and delegates to
        // the map constructor, so the same inversion and duplicate check apply.
        this(new HashMap<String, String>() {{
            put(oldName, newName);
        }});
    }

    protected RenamedPermissionsCompatibilityAdapter(Map<String, String> oldNameNewNameMap) {
        this.oldNameNewNameMap = oldNameNewNameMap;
        newNameOldNameMap = new HashMap<>();
        oldNameNewNameMap.forEach((key, value) -> newNameOldNameMap.put(value, key));
        // The inverse can only shrink when two old names share one new name. For example, {A->X,
        // B->X} inverts to a single entry while the original has two, so downgrade could not pick
        // a name and construction is rejected.
        if (newNameOldNameMap.size() != oldNameNewNameMap.size()) {
            throw Exceptions.illegalArgument("Duplicate new permission name(s) found");
        }
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return ImmutableSet.of("User", "Role");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return ImmutableSet.of("User", "Role");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return doUpdate(entity, oldNameNewNameMap);
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return doUpdate(entity, newNameOldNameMap);
    }

    private static boolean doUpdate(@NotNull XMLValue entity, @NotNull Map<String, String> renamedPermissions) {
        boolean changed = false;
        XMLValue permissionsProperty = entity.getProperty("permissions");
        // The copied map holds the same key objects as the property's map. Calling setStringValue
        // on a key therefore renames that entry, and the copy is what gets stored back below.
        // Names absent from the rename map are left as they are.
        Map<XMLValue, XMLValue> permissions = Maps.newHashMap(permissionsProperty.getMapValue());
        for (Map.Entry<XMLValue,XMLValue> entry : permissions.entrySet()) {
            String permissionName = entry.getKey().getStringValue();
            if (renamedPermissions.containsKey(permissionName)) {
                entry.getKey().setStringValue(renamedPermissions.get(permissionName));
                changed = true;
            }
        }
        // The property is rewritten only when a key was renamed. The returned flag lets the
        // conversion caller know whether this entity was modified at all.
        if (changed) {
            permissionsProperty.setMapValue(permissions);
        }
        return changed;
    }
}
