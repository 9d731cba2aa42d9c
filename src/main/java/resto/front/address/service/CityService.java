/*
 * Exposes remote operations on delivery cities: setting the deleted flag for one or many cities,
 * saving a city after a duplicate-name check, and starting an immediate exchange through
 * CityExporterClient. Each operation gets its collaborators from RestoServiceLocator on every
 * call, so the class keeps no state of its own.
 */
package resto.front.address.service;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.address.City;
import resto.front.address.dao.CityDao;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

/**
 * Сервис, содержащий методы для работы с городами
 */
@RemoteService(name = "city")
public class CityService {
    /**
     * Устанавливает флаг deleted с указанным значением у города с переданным идентификатором.
     *
     * @param cityId  идентификатор города
     * @param deleted значение флага deleted
     */
    @Op
    public static void setCityDeleted(@Arg("cityId") @NotNull final Guid cityId, @Arg("deleted") final boolean deleted) {
        CityDao cityDao = RestoServiceLocator.get(CityDao.class);

        final City city = cityDao.getCityById(cityId);
        city.setDeleted(deleted);
    }

    /**
     * Устанавливает флаг deleted для городов с переданными идентификаторами.
     */
    @Op
    public static void setCitiesDeleted(@Arg("citiesIds") @NotNull final Collection<Guid> citiesIds, @Arg("deleted") final boolean deleted) {
        final CityDao cityDao = RestoServiceLocator.get(CityDao.class);
        // Each id goes through the same lookup and flag change as setCityDeleted, and an empty
        // collection does nothing.
        for (Guid cityId : citiesIds) {
            City city = cityDao.getCityById(cityId);
            city.setDeleted(deleted);
        }
    } 

    @Op
    public static void saveCity(@Arg("city") @NotNull final ByValue<City> city) throws DisplayableException {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // Scans every City and rejects the save when another city has the same name, ignoring
        // case. Example: an existing "Omsk" has id A. Saving "OMSK" with id B throws. Saving
        // "OMSK" with id A passes as a rename of itself.
        for (City anotherCity : entityManager.getAll(City.class)) {
            if(StringUtils.equalsIgnoreCase(anotherCity.getName(), city.value().getName()) 
                && !city.value().getId().equals(anotherCity.getId())) {
                throw DisplayableException.error(RestoServerErrors.Delivery_city_with_same_name_already_exist);
            }
        }

        // This line is reached only when no clash was found, so a rejected city is never merged.
        entityManager.mergeSaveOrUpdate(city.value());
    }

    /**
     * Запускает обмен городами с Иикоу.Нет немедленно.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static void forceCitiesExportToIikoNet() {
        // The exchange runs inside this call, through whichever CityExporterClient implementation
        // the locator supplies.
        CityExporterClient cityExporterClient = RestoServiceLocator.get(CityExporterClient.class);

        cityExporterClient.doExchange();
    }
}
