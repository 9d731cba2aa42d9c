/*
 * Removes the mainTerminal property from Group entities on downgrade. Upgrade leaves entities
 * alone and returns false, reporting no change.
 */
package resto.config.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SetGroupMainTerminalAdapter implements ModelChangeAdapter {

    /**
     * Both getters return this same mutable HashSet instance.
     */
    private static final Set<String> CLASS = Sets.newHashSet("Group");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // False when the property is absent, so only entities that really lost mainTerminal are
        // reported as changed.
        if (!entity.hasProperty("mainTerminal")) {
            return false;
        }
        entity.deleteProperty("mainTerminal");
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "SetGroupMainTerminalAdapter";
    }

}
