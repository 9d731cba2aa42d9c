/*
 * Cached root entity, loaded by PersistedEntityLoader, that binds EpitomeDriver to plain
 * DeviceSettings under the card type key from EpitomeCard.CARD_TYPE_NAME.
 * EpitomeConfigurationService.updateMapping stores changes to it.
 */
package resto.front.card_processing.epitome;

import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.DeviceSettings;
import resto.front.card_processing.CardProcessingMapping;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("mapping")
public class EpitomeMapping extends CardProcessingMapping<EpitomeDriver, DeviceSettings> {

    protected EpitomeMapping() {
    }

    public EpitomeMapping(Guid id) {
        super(id, EpitomeCard.CARD_TYPE_NAME);
    }
}
