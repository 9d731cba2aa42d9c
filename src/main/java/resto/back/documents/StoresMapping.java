package resto.back.documents;

import com.google.common.collect.Maps;

import java.util.Map;

import resto.back.store.Store;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Сущность для хранения соответствий старых складов, которые были удалены, новым
 *
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class StoresMapping extends PersistedEntity {

    /**
     * The map may be null after loading, so every method checks it before use.
     */
    @DefaultNull
    private Map<Store, Store> mapping = Maps.newHashMap();

    protected StoresMapping() {
    }

    public StoresMapping(Guid id) {
        super(id);
    }

    /**
     * Возвращает новый склад, на который заменили старый
     *
     * @param oldStore старый склад
     * @return новый склад
     */
    public Store getNewStore(Store oldStore) {
        // The old store is returned unchanged when it is null, unmapped or mapped to null, so
        // callers always get a usable store if they passed one.
        if (oldStore == null || mapping == null || !mapping.containsKey(oldStore)) {
            return oldStore;
        }
        Store newStore = mapping.get(oldStore);
        if (newStore == null) {
            return oldStore;
        }
        return newStore;
    }

    /**
     * Помещает соответствие старого склада новому, в случае если newStore == null,
     * то соответствие для старого склада удаляется
     *
     * @param oldStore старый склад
     * @param newStore новый склад, на который заменен старый, null если не удалось сделать
     * @return предыдущее ассоциированное значение с oldStore, либо null, если изменения не было
     */
    public Store addMapping(Store oldStore, Store newStore) {
        // A null old store changes nothing and skips updating/update.
        if (oldStore == null) {
            return null;
        }
        updating();
        if (mapping == null) {
            mapping = Maps.newHashMap();
        }
        Store previousValue;
        // A null new store removes the mapping instead of storing null.
        if (newStore == null) {
            previousValue = mapping.remove(oldStore);
        } else {
            previousValue = mapping.put(oldStore, newStore);
        }
        update();
        return previousValue;
    }

    /**
     * Удаляет соответствие oldStore и его ассоциированное значение из mapping
     *
     * @param oldStore старый склад
     * @return предыдущее ассоциированное значение с oldStore, либо null, если изменения не было
     */
    public Store removeMapping(Store oldStore) {
        // Returns without starting an update when there is nothing to remove from.
        if (mapping == null || oldStore == null) {
            return null;
        }
        updating();
        Store previousValue = mapping.remove(oldStore);
        update();
        return previousValue;
    }

    /**
     * Обновляет текущий mapping
     *
     * @param update коллекция mapping'а, которым надо обновить текущий, можно передавать null,
     *               если что-то пошло не так
     */
    public void updateMapping(Map<Store, Store> update) {
        // A null or empty update returns early without marking the entity as updating.
        if (update == null || update.isEmpty()) {
            return;
        }
        updating();
        if (mapping == null) {
            mapping = Maps.newHashMap();
        }
        for (Map.Entry<Store, Store> entry : update.entrySet()) {
            // Entries are copied as given, so null values can be stored here, unlike in
            // addMapping; getNewStore treats them as no mapping.
            mapping.put(entry.getKey(), entry.getValue());
        }
        update();
    }
}
