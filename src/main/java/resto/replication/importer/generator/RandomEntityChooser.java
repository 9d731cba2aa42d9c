/*
 * Picks random persisted entities or collection items, which the sales generator uses to fill in
 * users, products, groups and accounts. Entity lookups take the not-deleted entities of a class
 * from the EntityManager found through the service locator. The methods differ only in filtering
 * and in what happens on an empty result: an IllegalState failure or null.
 */
package resto.replication.importer.generator;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.utils.Exceptions;

public class RandomEntityChooser {


    public static <T extends PersistedEntity> T getRandomEntity(Class<T> clazz) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The candidates are every not-deleted entity of the class, loaded on each call.
        List<T> list = entityManager.getAllNotDeletedCopy(clazz);
        if (!list.isEmpty()) {
            // The upper bound of RandomUtils.nextInt is exclusive, so the index falls in 0 to
            // size−1.
            return list.get(RandomUtils.nextInt(0, list.size()));
        } else {
            throw Exceptions.illegalState("No entry of class %s to choose from", clazz.getName());
        }
    }

    public static <T extends PersistedEntity> T getRandomEntityIfExists(Class<T> clazz) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        List<T> list = entityManager.getAllNotDeletedCopy(clazz);
        if (!list.isEmpty()) {
            return list.get(RandomUtils.nextInt(0, list.size()));
        } else {
            return null;
        }
    }

    /**
     * Same as the filtered lookup below, but an empty match raises an IllegalState failure instead
     * of returning null.
     */
    public static <T extends PersistedEntity> T getRandomEntity(Class<T> clazz, Predicate<T> filter) {
        T res = getRandomEntityIfExists(clazz, filter);
        if (res == null) {
            throw Exceptions.illegalState("No entry of class %s to choose from", clazz.getName());
        }
        return res;
    }

    @Nullable
    public static <T extends PersistedEntity> T getRandomEntityIfExists(Class<T> clazz, Predicate<T> predicate) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The filter runs in memory over the loaded entities.
        List<T> list = Lists.newArrayList(Iterables.filter(entityManager.getAllNotDeletedCopy(clazz), predicate));
        if (!list.isEmpty()) {
            return list.get(RandomUtils.nextInt(0, list.size()));
        } else {
            return null;
        }
    }

    @Nullable
    public static <T> T getAnyItem(Collection<T> collection) {
        if (collection != null && !collection.isEmpty()) {
            int index = RandomUtils.nextInt(0, collection.size());
            for (T o : collection) {
                if (index == 0) {
                    return o;
                }
                index--;
            }
        }
        return null;
    }

    /**
     * An empty list makes nextInt(0, 0) return 0, so the get call fails with
     * IndexOutOfBoundsException.
     */
    public static <T> T getRandomFrom(@NotNull List<T> list) {
        int index = RandomUtils.nextInt(0, list.size());
        return list.get(index);
    }
}
