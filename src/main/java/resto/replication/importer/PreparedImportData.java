/*
 * Holds the entities of one import, each paired with the action to take on it: save-or-update or
 * delete. create builds a linked hash map, so iteration follows input order, with saves first and
 * deletions after. An entity present in both inputs ends up marked DELETE, because the second put
 * overwrites the first while keeping the entity's original position.
 */
package resto.replication.importer;

import com.google.common.collect.Maps;

import java.util.Map;

import resto.db.CachedEntity;

public class PreparedImportData {
    private final Map<CachedEntity, EntityImportAction> entitiesActions;

    public PreparedImportData(Map<CachedEntity, EntityImportAction> entitiesActions) {
        // The map is stored without copying, so the caller and getEntitiesActions share the same
        // instance.
        this.entitiesActions = entitiesActions;
    }

    public Map<CachedEntity, EntityImportAction> getEntitiesActions() {
        return entitiesActions;
    }

    public static PreparedImportData create(
            final Iterable<CachedEntity> entitiesToSaveOrUpdate, final Iterable<CachedEntity> entitiesToDelete) {
        Map<CachedEntity, EntityImportAction> map = Maps.newLinkedHashMap();
        for (CachedEntity entity : entitiesToSaveOrUpdate) {
            map.put(entity, EntityImportAction.SAVE_OR_UPDATE);
        }
        for (CachedEntity entity : entitiesToDelete) {
            map.put(entity, EntityImportAction.DELETE);
        }
        return new PreparedImportData(map);
    }
}
