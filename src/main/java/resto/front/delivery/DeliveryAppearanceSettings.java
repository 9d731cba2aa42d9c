/*
 * Keeps one root cached entity with a predefined id that maps each DeliveryAppearanceStatus to its
 * DeliveryAppearanceSetting, plus a flag that switches these settings on. The map is final and
 * returned directly, so callers add, change or remove entries through getAppearanceSettings. A
 * status with no entry gets null from a map lookup.
 */
package resto.front.delivery;

import com.google.common.collect.Maps;

import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DefaultBool;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@SuppressWarnings("UnusedDeclaration")
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliveryAppearanceSettings extends PersistedEntity {

    @NotNull
    @Updatable
    private final Map<DeliveryAppearanceStatus, DeliveryAppearanceSetting> appearanceSettings = Maps.newHashMap();

    @DefaultBool(false)
    @Updatable
    private boolean enableSettings;

    public DeliveryAppearanceSettings() {
        // Every instance is given the same predefined id rather than a fresh one.
        super(PredefinedGuids.DELIVERY_APPEARANCE_SETTINGS.getId());
    }

    public Map<DeliveryAppearanceStatus, DeliveryAppearanceSetting> getAppearanceSettings() {
        return appearanceSettings;
    }

    public boolean isEnableSettings() {
        return enableSettings;
    }

    public void setEnableSettings(boolean enableSettings) {
        this.enableSettings = enableSettings;
    }
}
