/*
 * Exposes a remote operation that saves a batch of regions received by value, merging each one
 * into storage through the shared EntityManager.
 */
package resto.front.reserve;

import java.util.List;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.rpc.RemoteService;

@RemoteService(name = "regions")
public class RegionsService {
    @Op
    public static void updateRegions(@Arg("regions") List<ByValue<Region>> regions) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (ByValue<Region> ref : regions) {
            // Each value is cast to CachedEntity for the merge; an empty list saves nothing.
            em.mergeSaveOrUpdate((CachedEntity) ref.value());
        }
    }
}
