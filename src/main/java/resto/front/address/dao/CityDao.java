package resto.front.address.dao;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.address.City;

/**
 * DAO для работы с городами
 */
public class CityDao {

    /**
     * Получить все города с ревизией больше указанной
     */
    @NotNull
    public Collection<City> getAllCities(int revision) {
        // Filters every loaded city in memory. The comparison is strict, so passing the last
        // revision already seen returns only newer cities.
        Collection<City> result = Lists.newArrayList();
        for (City city : RestoServiceLocator.get(EntityManager.class).getAll(City.class)) {
            if (city.getRevision() > revision) {
                result.add(city);
            }
        }
        return result;
    }

    /**
     * Получить город по id
     */
    @NotNull
    public City getCityById(@NotNull Guid id) {
        return RestoServiceLocator.get(EntityManager.class).getStrict(City.class, id);
    }

    /**
     * Получить экземпляр города по id или null, если такового не существует
     */
    @Nullable
    public City tryGetCityById(@NotNull Guid id) {
        return RestoServiceLocator.get(EntityManager.class).get(City.class, id);
    }

    /**
     * Найти первый попавшийся город с указанным именем (без учёта регистра).
     *
     * @return город, или {@code null}, если не найден
     */
    @Nullable
    public City getByName(@NotNull String name) {
        for (City city : RestoServiceLocator.get(EntityManager.class).getAll(City.class)) {
            // The first match wins when several cities share a name. A city with a null name never
            // matches, because equalsIgnoreCase is null-safe.
            if (StringUtils.equalsIgnoreCase(name, city.getName())) {
                return city;
            }
        }
        return null;
    }

    /**
     * @return default city
     */
    @NotNull
    public City getDefaultCity() {
        Guid defaultCityId = CafeSetup.getCafe().getDeliverySettings().getDefaultCity();
        // The @NotNull result depends on the id configured in the cafe delivery settings resolving
        // through getCityById.
        return getCityById(defaultCityId);
    }

}
