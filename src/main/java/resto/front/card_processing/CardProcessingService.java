/*
 * Exposes one remote operation that applies a mapping sent by value to the stored entity through
 * EntityUtil.updateEntity.
 */
package resto.front.card_processing;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.rpc.RemoteService;

@RemoteService(name = "card_processing")
public class CardProcessingService {

    @Op
    public static void updateMapping(@Arg("mapping") ByValue<CardProcessingMapping> mapping) {
        EntityUtil.updateEntity(mapping);
    }

}
