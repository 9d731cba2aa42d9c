package resto.back.sales.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SetGroupAllowOverrideFiscalGroupAdapter implements ModelChangeAdapter {
    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return Collections.singleton("Group");
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return Collections.singleton("Group");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // A Group that already has the new property counts as upgraded. This keeps a repeated run
        // from overwriting it.
        if (entity.hasProperty("allowOverrideFiscalGroup")) {
            return false;
        }
        if (entity.hasProperty("allowOverrideFiscalGroupByCookingPlaceType")) {
            boolean allowOverride = entity.getProperty("allowOverrideFiscalGroupByCookingPlaceType").getBooleanValue();
            // true maps to "COOKING_PLACE_TYPE" and false maps to "UNSPECIFIED". The old boolean
            // is then deleted, so each Group keeps only one of the two properties.
            entity.createProperty("allowOverrideFiscalGroup").setStringValue(allowOverride ? "COOKING_PLACE_TYPE" : "UNSPECIFIED");
            entity.deleteProperty("allowOverrideFiscalGroupByCookingPlaceType");
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // A Group that already has the boolean counts as downgraded and is skipped.
        if (entity.hasProperty("allowOverrideFiscalGroupByCookingPlaceType")) {
            return false;
        }
        if (entity.hasProperty("allowOverrideFiscalGroup")) {
            String allowOverride = entity.getProperty("allowOverrideFiscalGroup").getStringValue();
            // Any non-null value other than "UNSPECIFIED" gives true. For example,
            // "COOKING_PLACE_TYPE" gives true, while null or "UNSPECIFIED" gives false.
            entity.createProperty("allowOverrideFiscalGroupByCookingPlaceType").setBooleanValue(allowOverride != null && !allowOverride.equals("UNSPECIFIED"));
            entity.deleteProperty("allowOverrideFiscalGroup");
            return true;
        }
        // A Group that has neither property is left unchanged.
        return false;
    }

    @Override
    public @NotNull String getChangeId() {
        return "SetGroupAllowOverrideFiscalGroupAdapter";
    }
}
