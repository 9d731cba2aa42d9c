/*
 * Cached, persisted mapping that pairs the Edelweiss driver with generic DeviceSettings under the
 * Edelweiss card type. EdelweissConfigurationService.updateMapping updates it remotely.
 */
package resto.front.card_processing.edelweiss;

import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.DeviceSettings;
import resto.front.card_processing.CardProcessingMapping;

@RootCachedEntity( loader = PersistedEntityLoader.class )
@ObsoleteFields( "mapping" )
public class EdelweissMapping
        extends
        CardProcessingMapping<EdelweissDriver, DeviceSettings>
{
    protected EdelweissMapping()
    {}

    public EdelweissMapping( Guid id )
    {
        // The card type is always the Edelweiss name, whatever id is given.
        super( id, EdelweissCard.CARD_TYPE_NAME );
    }
}
