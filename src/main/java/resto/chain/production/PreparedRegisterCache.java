/*
 * Persistent cache mapping store–product pairs to a session and workshop item. Both value
 * constructors save the entity at once. Every mutator brackets its change between updating() and
 * update().
 */
package resto.chain.production;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.back.reports.StoreProductPair;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PreparedRegisterCache extends PersistedEntity{

    @NotNull
    private Map<StoreProductPair, PreparedRegisterCacheItem> workshopChangeMap;

    public PreparedRegisterCache() {
    }

    /**
     * Starts with an empty map and saves immediately, so the new id is persisted before any merge.
     */
    public PreparedRegisterCache(Guid id) {
        super(id);
        this.workshopChangeMap = new HashMap<>();
        save();
    }

    public PreparedRegisterCache(Guid id, Map<StoreProductPair, PreparedRegisterCacheItem> workshopChangeMap) {
        super(id);
        // Copies the given map, so later changes to the caller's map are not seen here.
        this.workshopChangeMap = Maps.newHashMap(workshopChangeMap);
        save();
    }

    /**
     * putAll replaces the item of any pair already present, so the incoming map wins on
     * duplicates.
     */
    public void mergeWorkshopChangeMap(Map<StoreProductPair, PreparedRegisterCacheItem> otherWorkshopChangeMap){
        updating();
        workshopChangeMap.putAll(otherWorkshopChangeMap);
        update();
    }

    /**
     * Returns the internal map itself, so writes through it skip updating()/update().
     */
    public Map<StoreProductPair, PreparedRegisterCacheItem> getWorkshopChangeMap() {
        return workshopChangeMap;
    }

    /**
     * Stores the given map without copying it.
     */
    public void setWorkshopChangeMap(HashMap<StoreProductPair, PreparedRegisterCacheItem> workshopChangeMap) {
        updating();
        this.workshopChangeMap = workshopChangeMap;
        update();
    }
}
