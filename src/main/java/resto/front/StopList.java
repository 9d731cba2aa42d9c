/*
 * A persisted, cached entity holding the set of products currently on the stop list. Each mutating
 * method changes the set and then calls update(), and the id constructor calls save() at once. The
 * shared instance comes from CafeState.
 */
package resto.front;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.back.store.Product;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Стоп-лист, содержащий множество блюд
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(
        excludeFrom = "BACK",
        autoAssignLocalId = false
)
public class StopList extends PersistedEntity {

    public @SuppressWarnings("UnusedDeclaration")
    Set<Product> get() {
        // Returns the backing set itself, unlike getList. A change made through it does not call
        // update().
        return stopSet;
    }

    @NotNull
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    private Set<Product> stopSet = new HashSet<Product>();

    @SuppressWarnings("UnusedDeclaration")
    protected StopList() {
    }

    public Set<Product> getList() {
        // A read-only view of the live set, so it reflects later adds and removes.
        return Collections.unmodifiableSet(stopSet);
    }

    public StopList(Guid id) {
        super(id);
        // The entity is saved as soon as it is created with an id.
        save();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static StopList instance() {
        CafeState cafeState = CafeState.getInstance();
        return cafeState.getStopList();
    }

    public void add(Product dish) {
        // update() runs even when the dish is already present and the set is unchanged.
        stopSet.add(dish);
        update();
    }

    public void remove(Product dish) {
        stopSet.remove(dish);
        update();
    }

    public boolean contains(Product dish) {
        // Membership relies on Product's equals and hashCode, since the set is a HashSet.
        return stopSet.contains(dish);
    }

    public void clear() {
        stopSet.clear();
        update();
    }
}
