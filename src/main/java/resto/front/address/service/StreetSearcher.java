/*
 * Finds a single street from whichever lookup key is present, trying the keys in a fixed priority.
 * It returns null when no key is usable or nothing matches.
 */
package resto.front.address.service;

import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;

/**
 * Сервис для поиска улицы по имеющимся параметрам.
 */
public class StreetSearcher {
    @NotNull
    private final StreetDao streetDao;
    @NotNull
    private final CityDao cityDao;

    public StreetSearcher(@NotNull StreetDao streetDao,
                          @NotNull CityDao cityDao) {
        this.streetDao = streetDao;
        this.cityDao = cityDao;
    }

    @Nullable
    public Street searchStreet(@Nullable final String classifierId, @Nullable final Guid id, @Nullable final String city, @Nullable final String name) {
        // A non-empty classifierId wins even if id, city and name are also given. An empty
        // classifierId counts as absent, and the search falls through to id.
        if (!Strings.isNullOrEmpty(classifierId)) {
            return streetDao.getStreetByExternalId(classifierId);
        } else if (id != null) {
            return streetDao.getStreetByIdNullable(id);
        } else if (!Strings.isNullOrEmpty(city) && !Strings.isNullOrEmpty(name)) {
            // City and name are both required and are trimmed first; an unknown city name gives
            // null without querying streets.
            final City searchedCity = cityDao.getByName(city.trim());
            if (searchedCity != null) {
                return streetDao.getByName(name.trim(), searchedCity);
            }
        }
        return null;
    }
}
