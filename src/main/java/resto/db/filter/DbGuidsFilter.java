package resto.db.filter;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.ItemSaleEvent;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.TimestampedEntityLoader;

/**
 * Фильтр идентификаторов: может ли сущность, которой нет в памяти, быть в базе (в закрытом,
 * не загруженном в память периоде). Идентификаторы, которые искали в базе и не нашли (ложные
 * срабатывания), запоминаются, чтобы не искать их снова.
 */
public final class DbGuidsFilter {

    /**
     * A concurrent set, because lookups and additions can come from any thread. Ids are never
     * removed here, so an id once recorded stays "not in DB" for the life of the process.
     */
    private static final Set<Guid> NOT_IN_DB = ConcurrentHashMap.newKeySet();

    private DbGuidsFilter() {
    }

    /** false — заказа с таким id в базе точно нет. */
    public static boolean dbMightContainOrder(@NotNull Guid orderId) {
        // Only the record of misses is checked. True means unknown, not present.
        return !NOT_IN_DB.contains(orderId);
    }

    /**
     * Может ли сущность быть в базе вне загруженного в память периода: сущности классов, которые
     * загружаются целиком, в памяти есть все; сущности, загружаемые по периоду, — только с датой
     * не раньше начала периода; некэшируемые в памяти не хранятся.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean dbMightContainInClosedPeriod(@NotNull CachedEntity entity) {
        // A recorded miss answers false before the loader is asked.
        if (NOT_IN_DB.contains(entity.getId())) {
            return false;
        }
        CachedEntityLoader loader = AbstractMemoryEntityManager.loaderOrNull(TypesUtil.getDataClass(entity));
        if (loader == null) {
            // A class with no loader is treated as absent from the database.
            return false;
        }
        if (!loader.isCacheable()) {
            // Non-cacheable entities are never held in memory, so the database must always be
            // asked.
            return true;
        }
        if (loader instanceof TimestampedEntityLoader && !((TimestampedEntityLoader) loader).isLoadAll()) {
            Date date = (Date) ((TimestampedEntityLoader) loader).getDateFunction().apply(entity);
            // The comparison is strictly before the period start. A date one day earlier gives
            // true, a date equal to the start gives false, and a null date gives false.
            return date != null && date.before(RestoServiceLocator.get(EntityManager.class).getPeriodStartDate());
        }
        return false;
    }

    /** Может ли событие продажи быть в базе вне загруженного периода. */
    public static boolean dbMightContainIse(@NotNull ItemSaleEvent ise) {
        return dbMightContainInClosedPeriod(ise);
    }

    /** Запоминает сущности, которых не оказалось в базе. */
    public static void addFalsePositiveGuids(@NotNull Collection<? extends Entity> notFoundInDb) {
        for (Entity entity : notFoundInDb) {
            // Duplicates are harmless, because the set keeps each id once.
            NOT_IN_DB.add(entity.getId());
        }
    }
}
