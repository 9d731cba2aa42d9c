/*
 * Remote operation under the service name "epitome" that receives an EpitomeMapping by value and
 * hands it to EntityUtil.updateEntity to store.
 */
package resto.front.card_processing.epitome;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.rpc.RemoteService;

@RemoteService(name = "epitome")
public class EpitomeConfigurationService {

    @Op
    public static void updateMapping(@Arg("mapping") ByValue<EpitomeMapping> mapping) {
        EntityUtil.updateEntity(mapping);
    }
}
