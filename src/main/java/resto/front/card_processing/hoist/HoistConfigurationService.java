/*
 * Remote operation under the service name "hoist" that receives a HoistMapping by value and hands
 * it to EntityUtil.updateEntity to store.
 */
package resto.front.card_processing.hoist;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.rpc.RemoteService;

@RemoteService(name = "hoist")
public class HoistConfigurationService {

    @Op
    public static void updateMapping(@Arg("mapping") ByValue<HoistMapping> mapping) {
        EntityUtil.updateEntity(mapping);
    }
}
