/*
 * Stores delivery notification settings as a root-cached persisted entity: a map from event type
 * to per-event setting, a sending mode and a push URL. The map is final, created empty and exposed
 * by getSettings as the live instance, so entries are added or replaced through it. Being a
 * HashMap, it keeps at most one setting per event type.
 */
package resto.front.delivery;

import com.google.common.collect.Maps;

import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliverySmsSendingSettings extends PersistedEntity {
    public static final Guid DELIVERY_SMS_SENDING_SETTINGS_ID = Guid.named("DeliverySmsSendingSettings");

    @NotNull
    @Updatable
    private final Map<DeliverySmsSendingEventType, DeliverySmsSendingSetting> eventSettings = Maps.newHashMap();

    @Updatable
    @DefaultNull
    private DeliverySmsSendingMode mode;

    /**
     * Stored as given; setPushUrl does not check the value.
     */
    @Updatable
    @DefaultString("")
    private String pushUrl;

    public Map<DeliverySmsSendingEventType, DeliverySmsSendingSetting> getSettings() {
        return eventSettings;
    }

    public DeliverySmsSendingMode getMode() {
        return mode;
    }

    public void setMode(DeliverySmsSendingMode mode) {
        this.mode = mode;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }
}
