/*
 * Cached root entity, loaded by PersistedEntityLoader, that binds HoistDriver to HoistSettings
 * under the "Hoist" card type key. HoistPaymentItem picks its driver from it by terminal group.
 */
package resto.front.card_processing.hoist;

import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card_processing.CardProcessingMapping;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("mapping")
public class HoistMapping extends CardProcessingMapping<HoistDriver, HoistSettings> {

    protected HoistMapping() {
    }

    public HoistMapping(Guid id) {
        super(id, HoistCard.CARD_TYPE_NAME);
    }
}
