/*
 * Exposes remote street operations: search by request, listing by revision, fetch by id, save with
 * a duplicate-name check, and setting the deleted flag for one or many streets. Reads and writes
 * go through the StreetDao that RestoServiceLocator returns on each call. Search is handed to
 * StreetSearcher, which picks the lookup key. Every deleted-flag change is followed by
 * saveOrUpdateStreet on the same street.
 */
package resto.front.address.service;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

/**
 * Сервис, содержащий методы для работы с улицами
 */
@RemoteService(name = "street")
public class StreetService {
    /**
     * Поиск улицы по переданным параметрам.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @ApiVisibleMethod
    @Nullable
    public static Street searchStreet(@Arg("request") @NotNull StreetSearchRequest request) {
        StreetSearcher streetSearcher = RestoServiceLocator.get(StreetSearcher.class);
        // The request is only unpacked here; StreetSearcher chooses between classifier id, id, and
        // city plus name, and a null result goes back to the caller as is.
        return streetSearcher.searchStreet(request.getClassifierId(), request.getId(), request.getCity(), request.getName());
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @ApiVisibleMethod
    @NotNull
    public static Collection<Street> getStreets(@Arg("revision") final int requestRevision) {
        final StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);

        // The revision number is passed straight through, and StreetDao.getAllStreets decides
        // which streets it selects.
        return streetDao.getAllStreets(requestRevision);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    public static Street getStreet(@Arg("streetId") @NotNull final Guid streetId) {
        final StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);

        return streetDao.getStreetById(streetId);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void saveStreet(@Arg("street") @NotNull final Street street) {
        final StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);

        // Looks for a street with the same name in this street's own city. Finding the street
        // itself (same id) is not a clash, so a rename or resave passes. A second street with that
        // name is rejected before mergeStreet runs.
        Street anotherStreet = streetDao.getByName(street.getName(), street.getCity());

        if(anotherStreet != null && !anotherStreet.getId().equals(street.getId())) {
            throw DisplayableException.error(RestoServerErrors.Delivery_street_with_same_name_already_exist);
        }

        streetDao.mergeStreet(street);
    }

    /**
     * Устанавливает флаг deleted с указанным значением у улицы с переданным идентификатором.
     *
     * @param deleted   значение флага deleted
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void setStreetDeleted(@Arg("streetId") @NotNull final Guid streetId, @Arg("deleted") final boolean deleted) {
        final StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);

        final Street street = streetDao.getStreetById(streetId);
        street.setDeleted(deleted);
        streetDao.saveOrUpdateStreet(street);
    }

    /**
     * Устанавливает флаг deleted с указанным значением у улиц с переданными идентификаторами.
     *
     * @param deleted   значение флага deleted
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void setStreetsDeleted(@Arg("streetId") @NotNull final Collection<Guid> streetsIds, @Arg("deleted") final boolean deleted) {
        // The RPC argument key is "streetId" even though it carries a collection, so callers must
        // use that key. Each street is loaded, flagged and saved in turn, and an empty collection
        // changes nothing.
        final StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        for (Guid streetId : streetsIds) {
            final Street street = streetDao.getStreetById(streetId);
            street.setDeleted(deleted);
            streetDao.saveOrUpdateStreet(street);
        }
    }
}
