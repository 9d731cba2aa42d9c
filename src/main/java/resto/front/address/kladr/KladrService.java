/*
 * Exposes remote operations that read the KLADR city list and bring one city's streets in the
 * local database in line with the KLADR street list for a chosen KLADR city. The city list is
 * loaded once into a static field. Street lists are downloaded per KLADR city id and cached under
 * normalized (name, type) keys, with one read-write lock guarding both caches.
 * synchronizeCityWithKladr only loads and counts. confirmSynchronizeCityWithKladr does the merge:
 * it removes local duplicates, stores the KLADR id on the city on its first sync, matches or
 * deletes each local street, creates or restores the KLADR streets left over, and then drops that
 * city's cached street list.
 */
package resto.front.address.kladr;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sun.istack.internal.NotNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

/**
 * Every public operation is static and shares the static caches, so all callers in the process see
 * the same data.
 */
@RemoteService(name = "kladrService")
public class KladrService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * A single lock guards both kladrCities and kladrCityStreets. Reads take the read lock, and
     * any load or eviction takes the write lock.
     */
    private static final ReadWriteLock RW_LOCK = new ReentrantReadWriteLock();

    /**
     * Список городов КЛАДР РФ.
     */
    private static HashMap<String, KladrObject> kladrCities = null;

    /**
     * Будем держать в памяти все скаченные улицы сгруппированными по коду КЛАДРа города, к которому они привязаны.
     */
    private static Map<String, Map<SearchStreet, Set<KladrObject>>> kladrCityStreets = new HashMap<>();

    /**
     * Тип сокращений, которые могут использоваться в названии улиц.
     */
    private static final HashMap<String, String> abbreviations = new HashMap<>();
    /**
     * Сокращения префиксов и окончаний числительных в названиях улиц.
     */
    private static final HashMap<String, String> valuableAbbreviations = new HashMap<>();

    /**
     * Паттерн для обработки названий улиц типа "аллея Ленина" в то время как в РМС (возможно) записано: "Ленина аллея"
     * <p>
     * <p>$1 - наименование - до</p>
     * <p>$2 - тип улицы (полный или сокращенный)</p>
     * <p>$3 - наименование - после</p>
     */
    private static final Pattern streetNamePattern;

    /**
     * Паттерн для обработки общепринятых нестандартных префиксов адреса:
     * <p>
     * <p>$1 - префикс целиком</p>
     * <p>$2 - М или Мал или Б или Бол</p>
     * <p>$3 - числительное с окончанием, например 2-я</p>
     * <p>$4 - число</p>
     * <p>$5 - окончание</p>
     * <p>$6 - остальное название</p>
     */
    private static final Pattern valuablePattern;

    /**
     * The default street type. Names of this type are stored without a type word, and a name with
     * no recognizable type word is keyed under this type.
     */
    private static final String STREET = "улица";

    static {
        // Keys are written without a trailing dot because createSearchStreetObject strips dots
        // before the lookup. Types with no entry here, such as тупик or аллея, keep the form that
        // matched.
        abbreviations.put("ул", STREET);
        abbreviations.put("бул", "бульвар");
        abbreviations.put("б-р", "бульвар");
        abbreviations.put("шос", "шоссе");
        abbreviations.put("ш", "шоссе");
        abbreviations.put("ш-е", "шоссе");
        abbreviations.put("пр-кт", "проспект");
        abbreviations.put("пр-т", "проспект");
        abbreviations.put("пр-д", "проезд");
        abbreviations.put("пл", "площадь");
        abbreviations.put("пл-дь", "площадь");
        abbreviations.put("пер", "переулок");
        abbreviations.put("наб", "набережная");

        // Maps long forms to short ones so that spelling variants give the same key. For example,
        // Мал and М both become м, and 2-ая and 2-я both become 2-я.
        valuableAbbreviations.put("мал", "м");
        valuableAbbreviations.put("бол", "б");
        valuableAbbreviations.put("ая", "я");
        valuableAbbreviations.put("ой", "й");
        valuableAbbreviations.put("ий", "й");
        valuableAbbreviations.put("ый", "й");
        
        // UNICODE_CASE is needed together with CASE_INSENSITIVE so that Cyrillic letters match
        // regardless of case. Without it, only ASCII letters would be folded.
        streetNamePattern = Pattern.compile("(^|.+ )(улица|ул\\.?|бульвар|бул\\.?|б-р|шоссе|шос\\.?|ш\\.?|ш-е|проспект|пр-кт|пр-т|пр\\.?" +
                "|площадь|пл\\.?|пл-дь|проезд|пр-д|переулок|пер\\.?|тупик|набережная|наб\\.?|аллея" +
                "|квартал|просек|линия|станция|территория|городок)( .+|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // The dot after М, Мал, Б or Бол is required, so "М Бронная" does not match and is left as
        // it is. The number takes one or two digits.
        valuablePattern = Pattern.compile("^((М|Мал|Б|Бол)\\. ?|((\\d{1,2})\\-(я|ая|й|ой|ий|ый)) )(.+)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * Normalized key used to match local and KLADR streets. Equality and hashCode both ignore
     * case, so "Ленина" and "ленина" give equal keys. The type can be reassigned, but only before
     * the object is stored in a map, because hashCode depends on it.
     */
    private static class SearchStreet
    {
        @NotNull
        private final String name;

        /**
         * Not final so that createSearchStreetObject(KladrObject) can replace the default type
         * with the KLADR type.
         */
        @NotNull
        private String type;

        private SearchStreet(@NotNull String name,
                             @NotNull String type)
        {
            this.name = name;
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (obj == null || getClass() != obj.getClass())
                return false;

            SearchStreet otherSearchStreet = (SearchStreet)obj;

            return name.equalsIgnoreCase(otherSearchStreet.name) && type.equalsIgnoreCase(otherSearchStreet.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name.toLowerCase(), type.toLowerCase());
        }
    }

    /**
     * Checks under the read lock first. That lock must be released before the write lock is taken,
     * because a ReentrantReadWriteLock cannot be upgraded from read to write.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotNull
    public static Map<String, KladrObject> getAllCities() {

        RW_LOCK.readLock().lock();
        try {
            if (kladrCities != null) {
                return kladrCities;
            }
        }
        finally {
            //releases read lock
            RW_LOCK.readLock().unlock();
        }

        // The second check under the write lock stops two threads that both found null from
        // downloading the list twice.
        RW_LOCK.writeLock().lock();
        try {
            if (kladrCities != null) {
                return kladrCities;
            }

            LOG.info("Kladr cities list is empty, getting it...");

            // If the client throws, the exception is logged and rethrown and kladrCities stays
            // null, so the next call tries again.
            KladrApiClient apiClient = RestoServiceLocator.get(KladrApiClient.class);
            kladrCities = apiClient.getAllCities();
        }
        catch (RestoException ex) {
            LOG.error.stacktrace(ex);
            throw ex;
        }
        finally {
            RW_LOCK.writeLock().unlock();
        }

        return kladrCities;
    }

    /**
     * Not cached: every call goes to the cloud client for the given name.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotNull
    public static Map<String, KladrObject> getCitiesByName(@Arg("cityName") String cityName) {
        try {
            LOG.info(String.format("Getting kladr cities by name: \"%s\"", cityName));
            KladrApiClient apiClient = RestoServiceLocator.get(KladrInCloudApiClient.class);
            return apiClient.getCitiesByName(cityName);
        }
        catch (RestoException ex) {
            LOG.error.stacktrace(ex);
            throw ex;
        }
    }

    /**
     * Preview step. It downloads and caches the KLADR streets and reports their count, plus
     * whether the city already has non-deleted streets, without writing anything to the database.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    public static KladrSynchronizationResult synchronizeCityWithKladr(@Arg("cityId") @NotNull Guid cityId,
        @Arg("kladrCityId") @NotNull String kladrCityId) {

        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        CityDao cityDao = RestoServiceLocator.get(CityDao.class);

        // An unknown KLADR city id gives an empty name, which is then used only in log messages.
        KladrObject kladrCity = getAllCities().get(kladrCityId);
        String kladrCityName = kladrCity != null ? kladrCity.getName() : "";

        Map<SearchStreet, Set<KladrObject>> kladrStreets = getKladrStreetsByCity(kladrCityId, kladrCityName);
        if (kladrStreets == null) {
            LOG.error.format("Failed loading KLADR streets for city %s [%s].", kladrCityName, kladrCityId);
            return KladrSynchronizationResult.createFail();
        }

        City city = cityDao.getCityById(cityId);
        Collection<Street> cityStreets = streetDao.getNotDeletedStreetsByCity(city);
        // Counts KLADR objects, not keys. For example, a key holding two objects plus a key
        // holding one object gives 3.
        int kladrStreetsAmount = kladrStreets.values().stream().mapToInt(Set::size).sum();

        // The first constructor argument is true exactly when the local city already has streets
        // that a confirm would have to merge.
        if (!cityStreets.isEmpty()) {
            return new KladrSynchronizationResult(true, kladrStreetsAmount);
        }
        else {
            return new KladrSynchronizationResult(false, kladrStreetsAmount);
        }
    }

    /**
     * Returns the cached map for the city, or downloads and caches it. The map is filled
     * completely before it is put into the cache under the write lock, so readers never see a
     * partly filled map. If the download throws, nothing is cached.
     */
    private static Map<SearchStreet, Set<KladrObject>> getKladrStreetsByCity(String kladrCityId, String kladrCityName) {
        Map<SearchStreet, Set<KladrObject>> kladrStreets = null;

        RW_LOCK.readLock().lock();
        try {
            kladrStreets = kladrCityStreets.get(kladrCityId);
        }
        finally {
            RW_LOCK.readLock().unlock();
        }

        if (kladrStreets == null) {
            RW_LOCK.writeLock().lock();
            try {
                //дважды проверку все-таки стоит сделать - на всякий случай
                kladrStreets = kladrCityStreets.get(kladrCityId);
                // A second check after taking the write lock, because another thread may have
                // loaded the same city between the read unlock and the write lock.
                if (kladrStreets == null) {
                    kladrStreets = Maps.newHashMap();
                    downloadKladrStreetsByCity(kladrCityId, kladrCityName, kladrStreets);
                    kladrCityStreets.put(kladrCityId, kladrStreets);
                }
            }
            finally {
                RW_LOCK.writeLock().unlock();
            }
        }

        return kladrStreets;
    }

    /**
     * Groups the downloaded streets by normalized key. Several KLADR objects can share a key, for
     * example same-named streets in different parent settlements, and they end up in one set.
     */
    private static void downloadKladrStreetsByCity(String kladrCityId, String kladrCityName, Map<SearchStreet, Set<KladrObject>> kladrStreets) {
        LOG.info(String.format("Getting KLADR streets for city %s [%s].", kladrCityName, kladrCityId));

        KladrApiClient apiClient = RestoServiceLocator.get(KladrApiClient.class);
        for (KladrObject kladrStreet : apiClient.getStreetsByCityId(kladrCityId)) {

            // если тип улицы не пришёл, подставляем сокращённый тип или пустую строку
            if (kladrStreet.getType() == null) {
                // The street's type must be non-null before it is keyed and named:
                // createSearchStreetObject and getIikoStreetName both call
                // getType().toLowerCase().
                String type = kladrStreet.getTypeShort() != null ? kladrStreet.getTypeShort() : "";
                kladrStreet.setType(type);
            }

            // The key is built after the type is filled in, because a name with no type word takes
            // its type from the KLADR object.
            SearchStreet searchStreet = createSearchStreetObject(kladrStreet);

            Set<KladrObject> streetsSet = kladrStreets.get(searchStreet);
            if (streetsSet == null) {
                streetsSet = Sets.newHashSet();
                kladrStreets.put(searchStreet, streetsSet);
            }

            streetsSet.add(kladrStreet);
        }
    }

    /**
     * Applies the sync to the database. The street map is fetched with an empty city name. If the
     * cache was already evicted, the map is downloaded again and that empty name shows up in the
     * log. Local duplicates are resolved before any matching, so each local key maps to as few
     * streets as possible.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    @NotNull
    public static KladrSynchronizationResult confirmSynchronizeCityWithKladr(@Arg("cityId") @NotNull Guid cityId,
        @Arg("kladrCityId") @NotNull String kladrCityId) {

        // retrieve kladr streets from cache
        Map<SearchStreet, Set<KladrObject>> kladrStreetsHashMap = getKladrStreetsByCity(kladrCityId, "");

        // retrieve current iiko city and streets
        CityDao cityDao = RestoServiceLocator.get(CityDao.class);
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        City existingCity = cityDao.getCityById(cityId);
        // firstSync is true only when the city had no external id before this call. It allows
        // mergeStreet to delete local streets that have no match.
        boolean firstSync = false;

        // retrieve current iiko unique and imported streets count
        RmsStreetsSynchronizationResult syncResult = new RmsStreetsSynchronizationResult();

        // Filled by prepareRmsUniqueStreets, which also counts the local streets and marks
        // duplicate streets as deleted.
        HashMap<SearchStreet, HashSet<Street>> rmsStreetsHashMap = Maps.newHashMap();
        prepareRmsUniqueStreets(streetDao, existingCity, syncResult, rmsStreetsHashMap);

        // The KLADR city id is saved in its own transaction before the streets are processed.
        // Later, getSynchronizedWithKladr uses it to find synced cities.
        if (existingCity.getExternalId() == null) {
            // this is the first streets synchronization, save kladrCityId to the iiko city
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            em.runTransacted(() -> {
                existingCity.updating();
                existingCity.setExternalId(kladrCityId);
                existingCity.update();
            });

            firstSync = true;
        }

        List<String> matchedKladrStreets = Lists.newArrayList();
        int kladrStreetsAmount = kladrStreetsHashMap.values().stream().mapToInt(Set::size).sum();
        String cityName = existingCity.getName();

        // A city with no streets takes every KLADR object as a new street. A street whose key is
        // shared by other objects gets its parent name appended, so the names stay distinct.
        if (syncResult.getRmsStreetsCount() == 0) {
            LOG.info(String.format("City %s has no streets in DB, creating %s new streets", cityName, kladrStreetsAmount));

            for (Set<KladrObject> kladrSet : kladrStreetsHashMap.values()) {
                // isDuplicated is true when several KLADR objects normalize to the same key.
                boolean isDuplicated = kladrSet.size() != 1;

                for (KladrObject kladrStreet : kladrSet) {
                    Street newStreet = convertKladrStreetToIikoStreet(kladrStreet, existingCity, isDuplicated);
                    streetDao.saveOrUpdateStreet(newStreet);
                }
            }
        }
        else {
            LOG.info(String.format("City %s has %s streets in DB, start synchronization with KLADR.", cityName,
                    syncResult.getRmsStreetsCount()));

            // Flattens all KLADR objects so that mergeStreet can find an already linked street by
            // external id, even if its local name no longer normalizes to the same key.
            Set<KladrObject> kladrObjects = new HashSet<>();
            for (Set<KladrObject> kladrSet : kladrStreetsHashMap.values()) {
                kladrObjects.addAll(kladrSet);
            }

            // The get call returns null when no KLADR key matches the local key, and mergeStreet
            // treats that as the "no name match" case.
            for (Map.Entry<SearchStreet, HashSet<Street>> entry : rmsStreetsHashMap.entrySet()) {
                for (Street rmsStreet : entry.getValue()) {
                    mergeStreet(rmsStreet, kladrStreetsHashMap.get(entry.getKey()), matchedKladrStreets,
                            syncResult, firstSync, existingCity, kladrObjects);
                }
            }

            // Runs after every local street has been merged, so matchedKladrStreets already lists
            // every KLADR id that was linked.
            addNewStreets(existingCity, kladrStreetsHashMap.values(), matchedKladrStreets, syncResult);
        }

        // выгружаем улицы города из памяти
        RW_LOCK.writeLock().lock();
        // Evicts the city's streets so that the next preview or confirm downloads them again.
        try {
            kladrCityStreets.remove(kladrCityId);
        }
        finally {
            RW_LOCK.writeLock().unlock();
        }

        int mergedStreetsAmount = matchedKladrStreets.size();

        // The percentage is merged streets over local streets. For example, 30 merged out of 40
        // gives 75.0%. With no local streets it is reported as 100.
        String logMsg = String.format("Kladr synchronization result: city %s, %d streets loaded, " +
                "%d RMS street(s) merged (%.1f%%), %d RMS street(s) deleted.",
                cityName, kladrStreetsAmount, mergedStreetsAmount,
                syncResult.getRmsStreetsCount() > 0 ? (double)mergedStreetsAmount / syncResult.getRmsStreetsCount() * 100 : 100,
                syncResult.getRmsDeletedStreetsCount());

        LOG.info(logMsg);

        return new KladrSynchronizationResult(kladrStreetsAmount, mergedStreetsAmount, syncResult.getRmsDeletedStreetsCount());
    }

    /**
     * Groups the city's non-deleted streets by normalized key and counts them. In every group that
     * has more than one street, the extra streets are marked deleted and removed from the group.
     */
    private static void prepareRmsUniqueStreets(StreetDao streetDao, City existingCity,
        RmsStreetsSynchronizationResult syncResult, HashMap<SearchStreet, HashSet<Street>> rmsStreetsHashMap) {

        // Caches address counts per street, so each street is queried at most once while its group
        // is compared.
        HashMap<Street, Integer> addressesCountByStreets = Maps.newHashMap();

        for (Street street : streetDao.getNotDeletedStreetsByCity(existingCity)) {
            syncResult.increaseRmsStreetsCount();

            // Local street names are parsed with the string overload. That overload keeps the
            // default type unless the name contains a type word.
            SearchStreet searchStreetObject = createSearchStreetObject(street.getName());
            HashSet<Street> streetsBySearchObject = rmsStreetsHashMap.get(searchStreetObject);
            if (streetsBySearchObject == null) {
                streetsBySearchObject = Sets.newHashSet();
                rmsStreetsHashMap.put(searchStreetObject, streetsBySearchObject);
            }

            streetsBySearchObject.add(street);
        }

        // remove duplicates
        for (HashSet<Street> set : rmsStreetsHashMap.values()) {
            // A group of one street has nothing to resolve.
            if (set.size() == 1) {
                continue;
            }

            boolean existsSynchronized = false;
            for (Street s : set) {
                if (s.getExternalId() != null) {
                    existsSynchronized = true;
                    break;
                }
            }

            Set<Street> toDeleteFromSet = Sets.newHashSet();
            Iterator<Street> it = set.iterator();
            // If any street in the group is linked to KLADR, every unlinked street is deleted. All
            // linked streets stay, even when there are several of them.
            if (existsSynchronized) {
                //remove entries without externalId
                while (it.hasNext()) {
                    Street s = it.next();
                    // The iterator's remove is used here so that the HashSet can be changed while
                    // it is being iterated.
                    if (s.getExternalId() == null) {
                        s.setDeleted(true);
                        streetDao.mergeStreet(s);
                        syncResult.increaseRmsDeletedStreetsCount();
                        it.remove();

                        LOG.info(String.format("%s without externalId has duplicate in the database " +
                                "and will be marked as deleted.", s.toString()));
                    }
                }
            }
            else {
                //remove entries with lower usage
                Street best = it.next();
                // Keeps the street with the most addresses. A tie goes to the later street. For
                // example, for A with 3 addresses and B and C with 5 each, A is dropped in favor
                // of B, then B in favor of C, and C is kept.
                int addressesCountForBest = getCountAddressesByStreet(streetDao, best, addressesCountByStreets);

                while (it.hasNext()) {
                    Street s = it.next();
                    int addressesCountForCurrent = getCountAddressesByStreet(streetDao, s, addressesCountByStreets);
                    Street streetToDelete;

                    // A replaced best street was already passed by the iterator, so it cannot be
                    // removed through it. It is collected and removed after the loop. Calling
                    // set.remove directly while iterating would make the next it.next() throw
                    // ConcurrentModificationException.
                    if (addressesCountForCurrent >= addressesCountForBest) {
                        streetToDelete = best;
                        best = s;
                        addressesCountForBest = addressesCountForCurrent;
                        toDeleteFromSet.add(streetToDelete);
                    } else {
                        streetToDelete = s;
                        it.remove();
                    }
                    streetToDelete.setDeleted(true);
                    streetDao.mergeStreet(streetToDelete);
                    syncResult.increaseRmsDeletedStreetsCount();

                    LOG.info(String.format("%s has duplicate in the database " +
                            "and will be marked as deleted.", streetToDelete.toString()));
                }
            }
            // Takes out the earlier best streets collected above, so that only kept streets remain
            // in the group passed to mergeStreet.
            set.removeAll(toDeleteFromSet);

        }
    }

    /**
     * Returns the address count for the street, querying the DAO only on the first request for
     * that street.
     */
    private static int getCountAddressesByStreet(StreetDao streetDao, Street street,
                                                 HashMap<Street, Integer> addressesCountByStreets) {
        if (!addressesCountByStreets.containsKey(street)) {
            int count = streetDao.getCountAddressesByStreet(street);
            addressesCountByStreets.put(street, count);
            return count;
        }
        else {
            return addressesCountByStreets.get(street);
        }
    }

    /**
     * Handles each KLADR object after merging. A matched object in a shared key may get its local
     * street renamed. An unmatched object either restores a deleted local street that has the same
     * external id or becomes a new street.
     */
    private static void addNewStreets(City existingCity, Iterable<Set<KladrObject>> kladrStreets,
        Collection<String> matchedKladrStreets, RmsStreetsSynchronizationResult syncResult) {

        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        // isDuplicated is computed per key group, the same way it is when streets are first
        // created.
        for (Set<KladrObject> kladrSet : kladrStreets) {
            boolean isDuplicated = kladrSet.size() != 1;

            for (KladrObject kladrStreet : kladrSet) {
                // A linear search over the list of matched KLADR ids.
                if (matchedKladrStreets.contains(kladrStreet.getId())) {
                    if (isDuplicated) {
                        // The parent-name suffix is added only when more than one local street in
                        // the city has this street's name.
                        Street street = streetDao.getStreetByExternalId(kladrStreet.getId());
                        if (street != null) {
                            Collection<Street> streetsByName = streetDao.getAllStreetByName(street.getName(), existingCity);
                            if (streetsByName.size() != 1) {
                                renameIikoStreet(kladrStreet, existingCity, street);
                                streetDao.mergeStreet(street);
                            }
                        }
                    }
                    continue;
                }

                Street streetFoundByExternalId = streetDao.getStreetByExternalId(kladrStreet.getId());
                // A street is restored only when one is found by external id and it is marked
                // deleted. In every other case a new street is created.
                if (streetFoundByExternalId == null || !streetFoundByExternalId.isDeleted()) {
                    Street newStreet = convertKladrStreetToIikoStreet(kladrStreet, existingCity, isDuplicated);
                    streetDao.saveOrUpdateStreet(newStreet);
                    LOG.info(String.format("%s is not found in RMS database and will be created.", newStreet.toString()));
                }
                else {
                    streetFoundByExternalId.setDeleted(false);
                    if (isDuplicated) {
                        Collection<Street> streetsByName = streetDao.getAllStreetByName(streetFoundByExternalId.getName(), existingCity);
                        if (streetsByName.size() != 1) {
                            renameIikoStreet(kladrStreet, existingCity, streetFoundByExternalId);
                            streetDao.mergeStreet(streetFoundByExternalId);
                        }
                    }
                    streetDao.mergeStreet(streetFoundByExternalId);
                    // The restored street is subtracted from the deleted count that gets reported.
                    syncResult.decreaseRmsDeletedStreetsCount();
                    LOG.info(String.format("Deleted %s is found by external id in RMS database and will be restored.",
                            streetFoundByExternalId.toString()));
                }
            }
        }
    }

    /**
     * Resolves one local street against the KLADR data. A linked street is looked up by id and
     * renamed or deleted. An unlinked street with a key match is linked to a KLADR object. An
     * unlinked street with no key match is deleted only on the first sync. In any other case the
     * street is left unchanged.
     */
    private static void mergeStreet(Street street, Set<KladrObject> cityStreetsSet,
                                    Collection<String> matchedKladrStreets, RmsStreetsSynchronizationResult syncResult,
                                    boolean firstSync, City existingCity, Set<KladrObject> kladrStreets) {

        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);

        // Предопределённую пустую улицу не синхронизируем.
        if (Objects.equals(street.getId(), PredefinedGuids.EMPTY_STREET_ID.getId())) {
            // The predefined empty street never takes part in matching or deletion.
            return;
        }

        // When the KLADR list is empty, even a linked street falls through to the key-based
        // branches below.
        if (street.getExternalId() != null && !kladrStreets.isEmpty()) {
            // Searches every KLADR object of the city, not only the street's key group, so that an
            // existing link still matches after a rename.
            KladrObject foundStreet = kladrStreets.stream()
                .filter(kladrStreet -> Objects.equals(kladrStreet.getId(), street.getExternalId()))
                .findFirst().orElse(null);

            if (foundStreet != null) {
                // cityStreetsSet can be null here when the local name no longer matches any KLADR
                // key. In that case no parent suffix is added.
                boolean isDuplicated = cityStreetsSet != null && cityStreetsSet.size() != 1;
                String kladrStreetName = getIikoStreetName(foundStreet, existingCity, isDuplicated);

                // The comparison ignores case, so a change in letter case alone does not trigger a
                // save. The street is counted as matched either way.
                if (!street.getName().equalsIgnoreCase(kladrStreetName)) {
                    street.setName(kladrStreetName);
                    streetDao.mergeStreet(street);

                    matchedKladrStreets.add(street.getExternalId());

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Street is already synchronized with KLADR, update: RMS: %s, " +
                                "KLADR '%s' (%s).", street, kladrStreetName, foundStreet.getId()));
                    }
                }
                else {
                    matchedKladrStreets.add(street.getExternalId());

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Street is already synchronized with KLADR, missing %s.", street));
                    }
                }
            }
            else {
                // A linked street whose KLADR id is missing from the new list is marked deleted.
                street.setDeleted(true);
                streetDao.mergeStreet(street);
                syncResult.increaseRmsDeletedStreetsCount();

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Street is already synchronized with KLADR, but it is not " +
                            "found amongst KLADR streets and will be marked as deleted: %s.", street));
                }
            }
        }
        else if (cityStreetsSet != null) {
            // The street has no KLADR link (or the KLADR list is empty), but its key matches, so
            // it is linked to a KLADR object now. This overwrites any external id it already had.
            KladrObject foundStreet = null;

            // Among several objects sharing the key, the one whose parent name equals the city's
            // name is preferred.
            if (cityStreetsSet.size() != 1) {
                foundStreet = cityStreetsSet.stream()
                    .filter(kladrStreet -> kladrStreet.getParentName() != null &&
                                           kladrStreet.getParentName().equalsIgnoreCase(existingCity.getName()))
                    .findFirst().orElse(null);
            }

            // Otherwise the first object is taken, in the HashSet's iteration order.
            if (foundStreet == null) {
                foundStreet = Iterables.get(cityStreetsSet, 0);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Street is found amongst KLADR streets: RMS: %s, KLADR '%s' (%s).",
                        street, foundStreet.getName(), foundStreet.getId()));
            }

            // The name is rebuilt from KLADR data, so all spellings of a key end up with a single
            // stored form.
            street.setName(getIikoStreetName(foundStreet, existingCity, cityStreetsSet.size() != 1));
            street.setExternalId(foundStreet.getId());
            streetDao.mergeStreet(street);

            matchedKladrStreets.add(foundStreet.getId());
        }
        // On first sync mark streets without external id that are not found in KLADR as deleted
        else if (firstSync && street.getExternalId() == null) {
            // Reached only when the street has no KLADR link, no key match, and this is the city's
            // first sync.
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Street is not found amongst KLADR street and will be marked as deleted: %s.", street));
            }

            street.setDeleted(true);
            streetDao.mergeStreet(street);
            syncResult.increaseRmsDeletedStreetsCount();
        }
    }

    /**
     * Builds the stored name. For example, "Ленина" of type Проспект becomes "Ленина проспект",
     * while type улица leaves just "Ленина". A shared key adds the parent name in parentheses when
     * it differs from the city's name.
     */
    private static String getIikoStreetName(@NotNull KladrObject kladrStreet,
        @NotNull City existingCity,
        @NotNull boolean isDuplicated) {

        // The KLADR type must be non-null for a non-street type. downloadKladrStreetsByCity fills
        // it in for cached objects.
        String name = STREET.equalsIgnoreCase(kladrStreet.getType())
            ? kladrStreet.getName() : kladrStreet.getName() + ' ' + kladrStreet.getType().toLowerCase();

        if (isDuplicated && kladrStreet.getParentName() != null &&
                            !kladrStreet.getParentName().equalsIgnoreCase(existingCity.getName())) {

            name += String.format(" (%s)", kladrStreet.getParentName());
        }

        return name;
    }

    /**
     * A new street carries the KLADR id as its external id, which links it from the moment it is
     * created.
     */
    private static Street convertKladrStreetToIikoStreet(@NotNull KladrObject kladrStreet,
        @NotNull City existingCity,
        @NotNull boolean isDuplicated) {

        String name = getIikoStreetName(kladrStreet, existingCity, isDuplicated);
        return new Street(name, existingCity, kladrStreet.getId());
    }

    /**
     * Appends " (parent)" to a street's name only when the parent name differs from the city's
     * name and the suffix is not already there, so repeated syncs do not add it twice.
     */
    private static void renameIikoStreet(@NotNull KladrObject kladrStreet,
        @NotNull City existingCity,
        @NotNull Street street) {

        if (kladrStreet.getParentName() != null &&
            !kladrStreet.getParentName().equalsIgnoreCase(existingCity.getName())) {

            String parentName = String.format(" (%s)", kladrStreet.getParentName());
            if (!street.getName().contains(parentName)) {
                street.setName(street.getName() + parentName);
            }
        }
    }

    /**
     * Splits a name into a name part and a type. For example, "аллея Ленина" and "Ленина аллея"
     * both become (ленина, аллея), and "ул. Ленина" becomes (ленина, улица).
     */
    private static SearchStreet createSearchStreetObject(@NotNull final String streetName) {
        Pattern p = streetNamePattern;
        Matcher m = p.matcher(streetName);

        // The type word must be at one end of the name: exactly one of the before and after parts
        // is non-empty. A name that is just a type word, or has the type word in the middle, or
        // has none at all, is kept whole under the default type.
        if (!m.matches() || !(m.group(1).isEmpty() ^ m.group(3).isEmpty())) {
            String result = tryExtractPrefixes(streetName);
            return new SearchStreet(result, STREET);
        }
        else {
            // Takes whichever side of the type word is non-empty.
            String valuable = m.group(1).isEmpty() ? m.group(3) : m.group(1);
            valuable = valuable.trim().toLowerCase();
            String type = m.group(2).trim().toLowerCase();

            // Dots are stripped before the lookup, so "ул." and "ул" both expand to улица.
            String possibleDeAbbreviation = abbreviations.get(type.replace(".", ""));
            if (possibleDeAbbreviation != null)
                type = possibleDeAbbreviation;

            // Приводим нестандартные префиксы к единому виду.
            valuable = tryExtractPrefixes(valuable);

            // In the fallback branch, a name without prefixes keeps its original case, which is
            // harmless because SearchStreet ignores case.
            return new SearchStreet(valuable, type);
        }
    }

    /**
     * Moves a size or ordinal prefix to the end in a short form. For example, "Мал. Бронная" and
     * "М. Бронная" both become "бронная м.", and "2-ая Тверская" and "2-я Тверская" both become
     * "тверская 2-я".
     */
    private static String tryExtractPrefixes(String valuable) {
        Pattern pValuable = valuablePattern;
        Matcher mValuable = pValuable.matcher(valuable);

        // A name without a recognized prefix is returned unchanged, without being lowercased.
        if (!mValuable.matches()) {
            return valuable;
        }

        String addPart = null;

        // Group 2 is set for an М/Мал/Б/Бол prefix. Otherwise group 3 holds the numbered form,
        // whose digits are in group 4 and ending in group 5.
        if (mValuable.group(2) != null) {
            String size = mValuable.group(2).toLowerCase();

            String prefixDeAbbreviation = valuableAbbreviations.get(size);
            if (prefixDeAbbreviation != null)
                size = prefixDeAbbreviation;
            addPart = String.format("%s.", size);
        }
        else if (mValuable.group(3) != null) {
            // Long endings such as ая, ой, ий and ый are shortened by the map. Short endings with
            // no entry, such as я and й, are kept as written.
            String suffix = mValuable.group(5).toLowerCase();

            String suffixDeAbbreviation = valuableAbbreviations.get(suffix);
            if (suffixDeAbbreviation != null)
                suffix = suffixDeAbbreviation;
            addPart = String.format("%s-%s", mValuable.group(4), suffix);
        }

        // One of the two groups always matches when the whole pattern matches, so addPart is never
        // null here.
        valuable = String.format("%s %s", mValuable.group(6), addPart);

        // The result is lowercased, so prefixed names always give lowercase keys.
        return valuable.toLowerCase();
    }

    /**
     * Builds the key for a KLADR object. The name is lowercased and parsed the same way as a local
     * name. When no other type is found, the KLADR type is used, lowercased, in place of the
     * default.
     */
    private static SearchStreet createSearchStreetObject(@NotNull final KladrObject kladrObject) {
        SearchStreet searchStreet = createSearchStreetObject(kladrObject.getName().toLowerCase());
        // This also applies when the name literally contained улица, so the KLADR type always wins
        // over the default.
        if (STREET.equalsIgnoreCase(searchStreet.type)) {
            searchStreet.type = kladrObject.getType().toLowerCase();
        }

        return searchStreet;
    }

    /**
     * Counters for a single confirm call. The deleted count goes up with each deletion and down
     * with each restore in addNewStreets.
     */
    private static class RmsStreetsSynchronizationResult
    {
        private int rmsStreetsCount = 0;
        private int rmsDeletedStreetsCount = 0;

        public int getRmsStreetsCount() {
            return rmsStreetsCount;
        }

        public int getRmsDeletedStreetsCount() { return rmsDeletedStreetsCount; }

        public void increaseRmsStreetsCount() {
            rmsStreetsCount++;
        }

        public void increaseRmsDeletedStreetsCount() { rmsDeletedStreetsCount++; }

        public void decreaseRmsDeletedStreetsCount() { rmsDeletedStreetsCount--; }
    }

    /**
     * Returns non-deleted cities that have a KLADR id. A city gets that id on its first confirmed
     * sync.
     */
    @org.jetbrains.annotations.NotNull
    public static Collection<City> getSynchronizedWithKladr(CityDao cityDao) {
        Collection<City> result = Lists.newArrayList();

        for (City city : cityDao.getAllCities(-1)) {
            if (!city.isDeleted() && city.getExternalId() != null) {
                result.add(city);
            }
        }

        return result;
    }
}
