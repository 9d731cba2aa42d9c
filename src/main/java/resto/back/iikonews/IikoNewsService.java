/*
 * Replaces all stored news items with the given list: every existing item is deleted first, then
 * each new one is saved, so an empty list leaves no news.
 */
package resto.back.iikonews;

import java.util.List;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.rpc.RemoteService;

@RemoteService(name = "iikoNews")
public class IikoNewsService {
    @Op
    public static void saveNews(@Arg(value = "iikoNewsItems") List<ByValue<IikoNewsItem>> iikoNewsItems)
    {
        EntityManager em = RestoServiceLocator.getInstance().getService(EntityManager.class);
        em.deleteAll(em.getAll(IikoNewsItem.class));
        for (ByValue<IikoNewsItem> iikoNewsItem : iikoNewsItems) {
            // The ByValue payload is cast to CachedEntity for the save call.
            em.save((CachedEntity) iikoNewsItem.value());
        }
    }
}
