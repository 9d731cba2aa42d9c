/*
 * Remote service, refused while the server is starting, with two operations: saving a marketing
 * source sent by value and setting the deleted flag of a stored one by id.
 */
package resto.front.marketing;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;

@RemoteService(name = "marketingSource")
@RefuseWhileStarting
public class MarketingSourceService {

    @Op
    public static void saveMarketingSource(@Arg(value = "marketingSource") @NotNull ByValue<MarketingSource> marketingSource) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The received copy goes to the entity manager's merge-save-or-update path as a cached
        // entity.
        entityManager.mergeSaveOrUpdate((CachedEntity) marketingSource.value());
    }

    @Op
    public static void setMarketingSourceDeleted(
            @Arg(value = "marketingSourceId") @NotNull Guid marketingSourceId,
            @Arg(value = "deleted") boolean deleted) {

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // Keep any further setter calls between updating() and update() so they belong to the same
        // update.
        MarketingSource marketingSource = entityManager.getStrict(MarketingSource.class, marketingSourceId);
        marketingSource.updating();
        marketingSource.setDeleted(deleted);
        marketingSource.update();
    }
}
