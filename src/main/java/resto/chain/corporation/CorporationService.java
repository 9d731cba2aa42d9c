/*
 * Manages a restaurant chain's corporate structure through static operations exposed as the remote
 * service "corporation". The structure covers the corporation, legal persons, departments, stores,
 * cooking place types, department categories and scheduled period closes. The central path is
 * saveCorporatedEntities. It validates currencies across the whole batch, then checks, saves or
 * updates each entity with its lifecycle hooks and events. After that it refreshes the money
 * strategy, updates the given stores and the internal suppliers of chain stores, and finally
 * applies the cooking-place assignments through saveCookingMap. Every method looks up its
 * EntityManager, ReplicationDao or ScheduleDao through RestoServiceLocator per call. The RMS-side
 * methods read the hierarchy of the single RMS department from ReplicationDao.
 */
package resto.chain.corporation;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.Store;
import resto.back.store.StoreInfo;
import resto.back.store.StoreService;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.RestaurantSection;
import resto.config.scheduler.DepartmentPeriodCloseTask;
import resto.config.scheduler.ScheduleDao;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.edi.GlnHelper;
import resto.event.BackEvents;
import resto.front.currency.Currency;
import resto.front.currency.CurrencyServerConstants;
import resto.front.currency.CurrencyValidator;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Named;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/** Сервис управления сетью. (web) */
@RemoteService(name = "corporation")
public class CorporationService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Возвращает уникальный код генерируемого подразделения.
     *
     * @param clientCodes Коды подразделений, на клиенте, включая только что сгенерированный
     */
    @Op
    public static String getDepartmentUnCode(@Arg("clientCodes") List<String> clientCodes) {
        // Returns the smallest positive integer code not used either by the client's list or by
        // any not-deleted DepartmentEntity; for example, client codes "1", "2", "A" plus a stored
        // "3" give "4".
        return getUnCode(DepartmentEntity.class, clientCodes, DepartmentEntity.FUNCTION_CODE);
    }

    /**
     * Merges the client's codes with the codes of every not-deleted entity of the given class,
     * then delegates the choice to findUnCode.
     */
    private static <T extends PersistedEntity> String getUnCode(
            Class<T> entityClass,
            List<String> clientCodes,
            Function<? super T, String> codeFunction) {

        // Copying into a set collapses duplicates between client and stored codes and leaves the
        // caller's list untouched.
        Set<String> allCodes = Sets.newHashSet(clientCodes);

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Deleted entities are excluded, so the codes they used can be handed out again.
        Collection<T> entities = entityManager.getAllNotDeletedCopy(entityClass);

        // Collections2.transform returns a lazy view; addAll evaluates codeFunction on each entity
        // at this point.
        allCodes.addAll(Collections2.transform(entities, codeFunction));
        return findUnCode(allCodes);
    }

    /**
     * Returns the smallest positive integer absent from the codes, as a string. Non-numeric
     * strings (and null, which Integer.valueOf rejects with NumberFormatException) become null in
     * the set and never match, so {"1", "2", "5", "x"} gives "3", and an empty collection gives
     * "1". Leading zeros count as the number itself, so "007" occupies 7; zero and negative codes
     * never affect the result.
     */
    public static String findUnCode(Collection<String> clientCodes) {
        // parse codes as integers; non-integer strings become null
        Set<Integer> integerCodes = Sets.newHashSet(Iterables.transform(clientCodes, clientCode -> {
            try {
                return Integer.valueOf(clientCode);
            } catch (NumberFormatException e) {
                return null;
            }
        }));
        // Counting starts at 1 and steps up until a free value is found, so the loop runs at most
        // one step more than the number of distinct integer codes.
        int code = 1;
        while (integerCodes.contains(code)) code++;
        return String.valueOf(code);
    }

    /**
     * Используется в replicationAttack.jsp
     *
     * @return Map(key = код департамента, value = pair(id службы, id первого склада службы))
     */
    @Op
    @IgnoreUsageCheck(value = "Used in replicationAttack.jsp")
    public static Map<String, Pair<Guid, Guid>> getDepartmentsAndStoresIds() {
        // Keys are department codes; if two departments share a code, the later one in iteration
        // order replaces the earlier entry.
        Map<String, Pair<Guid, Guid>> result = new HashMap<>();
        // Iterates Department, not DepartmentEntity, so only entities of that class are listed.
        for (Department department : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Department.class)) {
            List<Store> stores = getStores(department);
            // The store id is null when the department has no not-deleted store; otherwise it is
            // the first store that getStores returns.
            Guid storeGuid = stores.isEmpty() ? null : stores.get(0).getId();
            result.put(department.getDepartmentId(), new Pair<>(department.getId(), storeGuid));
        }
        return result;
    }

    /**
     *
     * @param entities Сохраняемые сущности.
     * @param stores Изменяемые склады.
     * @param cookingMap Назначения типов приготовления на службы.
     */
    @Op
    public static void saveCorporatedEntities(@Arg("entities") List<ByValue<CorporatedEntity>> entities,
                                              @Arg("stores") List<StoreInfo> stores,
                                              @Arg("cookingMap") Map<Guid, Map<CookingPlaceType, Guid>> cookingMap) {
        // Collects every DepartmentEntity saved in this batch and every store updated from the
        // stores argument, for the supplier refresh after the loop.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final Collection<DepartmentEntity> modifiedDepartments = Sets.newHashSet();
        final Collection<Store> modifiedStores = Sets.newHashSet();

        //валидируем валюты
        entities.stream().filter(e -> e != null).map(e -> e.value())
                .filter(e -> e instanceof Corporation)
                .map(e -> ((Corporation) e).getCurrency())
                .forEach(CurrencyValidator::validate);
        // Currency validation above runs over the whole batch before this loop, so an invalid
        // currency aborts the call before any entity is written. Null elements are skipped in both
        // passes.
        for (ByValue<CorporatedEntity> byValue : entities) {
            if (byValue == null) {
                continue;
            }
            // Сохраняем (добавляем/редактируем/удаляем) сущности
            CorporatedEntity entity = byValue.value();
            // An empty GLN is turned into null before validation, so blank and missing GLNs are
            // treated alike.
            filterStringValues(entity);
            // An invalid GLN throws a displayable error naming the GLN and the entity; entities
            // earlier in the list have already been handled by this loop by then.
            if (!GlnHelper.isGlnValid(entity.getGln())) {
                throw DisplayableException.error(RestoServerErrors.BadGlnFormat, entity.getGln(), entity.getName());
            }

            if (entity instanceof Corporation) {
                Corporation corporation = (Corporation) entity;
                // The stored corporation is loaded by the submitted id to compare old and new
                // settings.
                Corporation originalCorporation = entityManager.getStrict(Corporation.class, corporation.getId());

                Currency newCurrency = corporation.getCurrency();
                Currency oldCurrency = originalCorporation.getCurrency();

                // On a replicating RMS server any change to the currency's ISO name, short names
                // or code, or to the money precision or the two guest rounding flags, is rejected
                // with a message naming where the currency must be edited instead.
                if (ServerInstance.getCurrent().isReplicatingRMS()
                        && (!newCurrency.getIsoName().equals(oldCurrency.getIsoName())
                        || !newCurrency.getShortName().equals(oldCurrency.getShortName())
                        || !newCurrency.getShortNameForGui().equals(oldCurrency.getShortNameForGui())
                        || !newCurrency.getCode().equals(oldCurrency.getCode())
                        || corporation.getMoneyPrecision() != originalCorporation.getMoneyPrecision()
                        || corporation.isRoundCostForGuests() != originalCorporation.isRoundCostForGuests()
                        || corporation.isRoundPricePerUnitForGuests() != originalCorporation.isRoundPricePerUnitForGuests())) {
                    //ok, эту валюту нельзя редактировать в рмс сервере
                    throw DisplayableException.error(RestoServerErrors.Currency_must_be_edited_in_chain,
                            BrandInfo.SERVER_INSTANCE,
                            BrandInfo.CHAIN_APP_WIN);
                }

                // Precision is limited to 0..4, so 5 or -1 is rejected; the message reports the
                // bounds taken from CurrencyServerConstants.
                if (corporation.getMoneyPrecision() < 0 || corporation.getMoneyPrecision() > 4) {
                    throw DisplayableException.error(RestoServerErrors.BadDisplayPrecisionValue,
                            CurrencyServerConstants.MIN_DISPLAY_PRECISION.getPrecision(),
                            CurrencyServerConstants.MAX_DISPLAY_PRECISION.getPrecision());
                }

                //если изменено значение количества знаков после запятой для отображения, сообщаем об этом событием
                if (originalCorporation.getMoneyPrecision() != corporation.getMoneyPrecision()) {
                    BackEvents.fireMoneyPrecisionChanged(
                            corporation, originalCorporation.getMoneyPrecision(), corporation.getMoneyPrecision()
                    );
                }

                // Follows the same pattern as precision: an event with old and new values fires
                // only when the consent period in days actually changes.
                int originalConsentPeriodDays = originalCorporation.getPersonalDataProcessingSettings().getConsentPeriodDays();
                int newConsentPeriodDays = corporation.getPersonalDataProcessingSettings().getConsentPeriodDays();
                if (originalConsentPeriodDays != newConsentPeriodDays) {
                    BackEvents.fireCorporationConsentPeriodEvent(corporation, originalConsentPeriodDays, newConsentPeriodDays);
                }
            }

            // Whether a stored original exists decides between the create path and the update
            // path.
            CorporatedEntity originalEntity = EntityUtil.getOriginalEntity(byValue);
            // For a new entity the submitted object becomes originalEntity, so the after-save hook
            // runs on it and a new department is still collected below.
            if (originalEntity == null) { // Новая сущность
                EntityUtil.saveEntity(byValue);
                originalEntity = entity;
                originalEntity.onAfterSaved();
            } else { // Обновляем уже существующую сущность
                // Counts as a deletion only on the transition from not deleted to deleted;
                // resubmitting an already deleted entity, or undeleting one, goes through the
                // update hooks.
                boolean deleted = entity.isDeleted() && !originalEntity.isDeleted();
                boolean isPeriodCloseDateUpdated = false;
                boolean isPeriodClosingDateUpdated = false;
                // The department check uses the stored type; the submitted entity must then also
                // be a Department, otherwise a RestoException is thrown before any hook runs.
                boolean isDepartmentUpdated = originalEntity instanceof Department;
                final Department department = isDepartmentUpdated ? (Department) originalEntity : null;

                if (isDepartmentUpdated) {
                    if (!(entity instanceof Department)) {
                        throw RestoException.format("Can not change type of entity from %s to %s: %s, %s",
                                originalEntity.getClass().getSimpleName(), entity.getClass().getSimpleName(),
                                originalEntity, entity);
                    }

                    Department newDepartment = (Department) entity;
                    // Both date comparisons are taken before EntityUtil.updateEntity runs, so the
                    // stored dates are read before the update is applied.
                    isPeriodCloseDateUpdated = !DateUtils.areEqual(newDepartment.getPeriodCloseDate(), department.getPeriodCloseDate());
                    isPeriodClosingDateUpdated = !DateUtils.areEqual(newDepartment.getPeriodClosingDate(), department.getPeriodClosingDate());
                }
                // Before-hooks receive the incoming ByValue and run before the update is applied.
                if (deleted) {
                    originalEntity.onBeforeDeleted(byValue);
                } else {
                    originalEntity.onBeforeUpdated(byValue);
                }

                EntityUtil.updateEntity(byValue);
                // The deleted flag is copied explicitly after updateEntity, so the stored entity
                // ends with the submitted deletion state.
                originalEntity.setDeleted(entity.isDeleted());

                // Department events fire only on updates, not deletions. The general department
                // event comes first, then an event for each period date that changed.
                if (deleted) {
                    originalEntity.onAfterDeleted();
                } else {
                    originalEntity.onAfterUpdated();
                    if (isDepartmentUpdated) {
                        //вызываем один общий эвент
                        BackEvents.fireDepartmentUpdated(department);
                        if(isPeriodCloseDateUpdated) BackEvents.firePeriodCloseDateUpdated(department);
                        if(isPeriodClosingDateUpdated) BackEvents.firePeriodClosingDateUpdated(department);
                    }
                }
            }

            // Both new and updated departments, including deleted ones, are collected, because the
            // check uses originalEntity.
            if (originalEntity instanceof DepartmentEntity) {
                modifiedDepartments.add((DepartmentEntity) originalEntity);
            }
        }
        // Refreshed once, after all entities in the batch (including any corporation changes) have
        // been processed and before stores are updated.
        DecimalUtils.getDynamicMathMoneyStrategy().refreshStrategy();
        // Each store update is applied, then the store is reloaded by id from the EntityManager
        // and remembered as modified.
        for (StoreInfo storeInfo : stores) {
            StoreService.updateStore(storeInfo);
            modifiedStores.add(entityManager.get(Store.class, storeInfo.getStore().value().getId()));
        }

        // Обновляем внутренних поставщиков сетевых складов изменённых подразделений
        if (ServerInstance.isChain()) {
            // Only in the chain, stores that have a representative supplier and belong to a
            // department changed in this batch get their internal supplier refreshed. Stores
            // already updated from the stores argument are excluded.
            final Iterable<Store> storesToUpdate = Iterables.filter(entityManager.getAll(Store.class), candidate ->
                    candidate.getRepresentativeSupplier() != null
                            && !modifiedStores.contains(candidate)
                            && modifiedDepartments.contains(candidate.getDepartment())
            );

            for (Store store : storesToUpdate) {
                StoreService.updateInternalSupplierForStore(store);
            }
        }

        // A null map skips cooking assignments entirely; an empty map also changes nothing,
        // because the loop in saveCookingMap has no entries.
        if (cookingMap != null) {
            saveCookingMap(cookingMap);
        }
    }
    
    /**
     * For each department id, replaces the cooking-place map of its restaurant section. Every
     * cooking place type is pointed at the section whose default store is the chosen store, and
     * such a section is created when none exists.
     */
    private static void saveCookingMap(Map<Guid, Map<CookingPlaceType, Guid>> cookingMap) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Existing not-deleted sections are loaded once per call. Sections created below are not
        // added to this list, so two types mapped to the same store with no existing section each
        // get their own new section.
        List<RestaurantSection> restaurantSections = new ArrayList<>(entityManager.getAllNotDeletedCopy(RestaurantSection.class));
        for (Map.Entry<Guid, Map<CookingPlaceType, Guid>> entry : cookingMap.entrySet()) {
            Department department = entityManager.getStrict(Department.class, entry.getKey());
            Map<CookingPlaceType, Guid> cookingPlaceTypeToStore = entry.getValue();
            if (department.getSection() != null) {
                // The department's section is marked as updating before its map is cleared, so the
                // new assignments fully replace the old ones.
                entityManager.updating(department.getSection());
                department.getSection().getCookingPlaceMap().clear();
            }
            for (Map.Entry<CookingPlaceType, Guid> cookingPlaceTypeMapEntry : cookingPlaceTypeToStore.entrySet()) {
                Guid cookingPlaceTypeId = cookingPlaceTypeMapEntry.getKey().getId();
                // The type is reloaded by id from the EntityManager instead of using the map key
                // object itself.
                CookingPlaceType cookingPlaceType = entityManager.getStrict(CookingPlaceType.class, cookingPlaceTypeId);
                Guid storeId = cookingPlaceTypeMapEntry.getValue();
                Store store = entityManager.getStrict(Store.class, storeId);
                // A store from another department throws; by then this department's section map
                // has already been cleared.
                if (!store.getDepartment().equals(department)) {
                    throw RestoException.format("Store '%s' does not belong to department '%s'", store.getName(), department.getName());
                }
                RestaurantSection restaurantSectionWithOurDefaultStore = null;
                for (RestaurantSection section : restaurantSections) {
                    if (store.equals(section.getDefaultStore())) {
                        restaurantSectionWithOurDefaultStore = section;
                        break;
                    }
                }
                if (restaurantSectionWithOurDefaultStore == null) {
                    // The new section is named after the store and gets that store as its default.
                    restaurantSectionWithOurDefaultStore = new RestaurantSection(Guid.next(), store.getName(), null);
                    restaurantSectionWithOurDefaultStore.setDefaultStore(store);
                }
                // A department without a section gets one named after itself, created only when it
                // has at least one assignment.
                if (department.getSection() == null) {
                    department.setSection(new RestaurantSection(Guid.next(), department.getName(), null));
                    department.getSection().updating();
                }
                department.getSection().getCookingPlaceMap().put(cookingPlaceType, new CookingPlaceTypeSettings(restaurantSectionWithOurDefaultStore));
            }
            // The section is written once per department, after all of its assignments are in
            // place.
            if (department.getSection() != null) {
                entityManager.update(department.getSection());
            }
        }
    }

    /**
     * Сохраняет список типов приготовления.
     * @param types Типы приготовления.
     */
    @Op
    public static void saveCookingPlaceTypes(@Arg("types") List<ByValue<CookingPlaceType>> types) {
        // Treats the list as the complete set of cooking place types: each entry is saved or
        // updated and forced to not deleted (which revives a deleted type). Every other
        // not-deleted type is then marked deleted, so an empty list deletes all of them.
        Set<CookingPlaceType> savedEntities = Sets.newHashSetWithExpectedSize(types.size());
        for (ByValue<CookingPlaceType> type : types) {
            CookingPlaceType savedType = EntityUtil.saveOrUpdateEntity(type);
            savedType.setDeleted(false);
            savedEntities.add(savedType);
        }

        // Copied into a list before the loop that marks types deleted.
        List<CookingPlaceType> allTypes = Lists.newArrayList(
                RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(CookingPlaceType.class)
        );
        for (CookingPlaceType oldEntity : allTypes) {
            if (!savedEntities.contains(oldEntity)) {
                oldEntity.markDeleted();
            }
        }
    }

    /** @return Список складских помещений указанной службы. */
    @Op
    public static List<Store> getStores(@Arg("department") DepartmentEntity department) {
        // Returns only the not-deleted stores whose corporated parent belongs to this department.
        return getStores(Collections.singleton(department), false);
    }

    /**
     * @param includeDeleted - Если {@code true}, в список также включаются удалённые склады.
     * @return Список всех складских помещений указанных служб (или всех служб).
     */
    @NotNull
    public static List<Store> getStores(@Nullable Set<DepartmentEntity> departments,
                                        boolean includeDeleted) {
        // Chooses between all stores and not-deleted stores.
        List<Store> stores = includeDeleted
                ? RestoServiceLocator.get(EntityManager.class).getAllCopy(Store.class)
                : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Store.class);
        // A null set means no department filter; an empty set yields an empty list.
        if (departments == null) {
            return stores;
        }

        List<Store> result = new ArrayList<>();
        for (Store store : stores) {
            // Stores without a corporated parent are always left out when filtering; the rest are
            // matched through the parent's department.
            CorporatedEntity entity = store.getCorporatedParent();
            if (entity == null || !departments.contains(entity.getDepartment())) {
                continue;
            }
            result.add(store);
        }
        return result;
    }

    /**
     * Возвращает службу по ее id
     * @param departmentId id службы
     * @return служба или null, если служба не найдена
     * @throws DisplayableException Если найдено несколько служб с таким же id
     */
    @Op
    @Nullable
    public static DepartmentEntity getDepartmentById(@Arg("departmentId") String departmentId) throws DisplayableException {
        // Linear scan of not-deleted departments by code; Objects.equals lets a null argument
        // match departments whose code is null.
        List<DepartmentEntity> matchedDepartments = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class)
                .stream()
                .filter(d -> Objects.equals(d.getDepartmentId(), departmentId))
                .collect(Collectors.toList());

        // No match returns null and one match returns that department. Two or more throw a
        // displayable error listing their names joined by ", ".
        switch (matchedDepartments.size()) {
            case 1:
                return matchedDepartments.iterator().next();
            case 0:
                return null;
            default:
                throw DisplayableException.error(RestoServerErrors.Replication_department_id_is_not_unique,
                        departmentId,
                        matchedDepartments.stream().map(Named::getName).collect(Collectors.joining(", "))
                );
        }
    }

    /**
     * Обновляет иерархию корп. данных на рмс сервере.
     *
     * ALERT! Метод может быть вызван только для рмс сервера (и это проверяется далее).
     * Если корп. сущности не соответсвуют текущей иерархии этого RMS сервера, то будет ошибка, и это OK.
     *
     * @param corporation     корпорация текущей иерархии
     * @param jurPerson       юрлицо текущей иерархии
     * @param department      служба текущей иерархии
     */
    @Op
    public static void updateRMSCorporatedHierarchy(@Arg("corporation") ByValue<Corporation> corporation,
                                                    @Arg("jurPerson") ByValue<JurPerson> jurPerson,
                                                    @Arg("department") ByValue<DepartmentEntity> department) {
        // getRMSCorporatedHierarchy throws in the chain edition, so this method works only on an
        // RMS server.
        final CorporatedHierarchy corporatedHierarchy = getRMSCorporatedHierarchy();
        // Each submitted entity must have the same id as the corresponding level of the current
        // hierarchy, otherwise an illegal-argument exception is thrown before anything is saved.
        if (!corporatedHierarchy.getCorporation().getId().equals(corporation.value().getId())) {
            throw Exceptions.illegalArgument();
        }
        if (!corporatedHierarchy.getJurPerson().getId().equals(jurPerson.value().getId())) {
            throw Exceptions.illegalArgument();
        }
        if (!corporatedHierarchy.getDepartment().getId().equals(department.value().getId())) {
            throw Exceptions.illegalArgument();
        }

        // Delegates with no stores and an empty cooking map. The order corporation, legal person,
        // department fixes the order in which the save loop processes them.
        saveCorporatedEntities(Lists.newArrayList(new ByValue[]{corporation, jurPerson, department}), Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * Установка признака немедленной выгрузки
     *
     * @param departments   Список служб
     * @param unloadNow    признак
     */
    @Op
    public static void setUnloadNow(@Arg("departments") Collection<Department> departments,
                                    @Arg("unloadNow") boolean unloadNow) {
        // Sets the flag on the passed department objects; no explicit save call is made here.
        for (Department department : departments) {
            department.setUnloadNow(unloadNow);
        }
    }

    /**
     * Saves a new category through EntityUtil.saveEntity and returns its result.
     */
    @Op
    public static DepartmentCategory createDepartmentCategory(@Arg("departmentCategory") ByValue<DepartmentCategory> departmentCategory) {
        return EntityUtil.saveEntity(departmentCategory);
    }

    /**
     * Applies the submitted values to the stored category through EntityUtil.updateEntity and
     * returns its result.
     */
    @Op
    public static DepartmentCategory updateDepartmentCategory(@Arg("departmentCategory") ByValue<DepartmentCategory> departmentCategory) {
        return EntityUtil.updateEntity(departmentCategory);
    }

    /**
     * Builds the hierarchy from the RMS department held by ReplicationDao; calling it in the chain
     * edition throws a RestoException.
     */
    @NotNull
    @Op
    @ApiVisibleMethod
    public static CorporatedHierarchy getRMSCorporatedHierarchy() {

        if (EditionManager.INSTANCE.current().isChain()) {
            throw RestoException.format("getRMSCorporatedHierarchy() not used in chain ");
        }

        final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        return CorporatedHierarchy.newInstanceFor(dao.getRmsDepartment());
    }

    /**
     * Собираем дополнительные признаки для фронта из пары сущностей сети->подразделение.
     *
     * @return Дополнительные признаки для фронта из пары сущностей сети->подразделение.
     */
    public static FrontCorporatedProperties getRMSCorporatedHierarchyAttributesForFront() {

        // Unlike getRMSCorporatedHierarchy, this method does not check the edition before reading
        // the RMS department.
        final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        final CorporatedHierarchy corporatedHierarchy = CorporatedHierarchy.newInstanceFor(dao.getRmsDepartment());

        final FrontCorporatedProperties result = new FrontCorporatedProperties();

        //Corporation
        final Corporation corporation = corporatedHierarchy.getCorporation();
        // Each level of the hierarchy is copied only when present, so missing levels leave their
        // fields in the result unset.
        if (corporation != null) {
            result.setCorporationId(corporation.getId());
            result.setCorporationName(corporation.getName());
            result.setCurrency(corporation.getCurrency());
            result.setMoneyPrecision(corporation.getMoneyPrecision());
            result.setRoundCostForGuests(corporation.isRoundCostForGuests());
            result.setRoundPricePerUnitForGuests(corporation.isRoundPricePerUnitForGuests());

            // Nested settings are deep-cloned, so the result does not share these objects with the
            // corporation entity.
            result.setPersonalDataProcessingSettings(EntityUtil.deepClone(corporation.getPersonalDataProcessingSettings()));
            result.setAddressShowTypeSettings(EntityUtil.deepClone(corporation.getAddressShowTypeSettings()));
        }

        //JurPerson
        final JurPerson jurPerson = corporatedHierarchy.getJurPerson();
        if (jurPerson != null) {
            result.setJurPersonName(jurPerson.getName());
            result.setJurPersonAddress(jurPerson.getAddress());
            result.setJurPersonDetailedAddress(jurPerson.getDetailedAddress());
            result.setJurPersonInn(jurPerson.getInn());
            result.setJurPersonAccountingReasonCode(jurPerson.getAccountingReasonCode());
            result.setJurPersonBusinessClassificationCode(jurPerson.getBusinessClassificationCode());
            result.setJurPersonEconomicActivityClassificationCode(jurPerson.getEconomicActivityClassificationCode());
            result.setJurPersonBank(jurPerson.getBank());
            result.setJurPersonSettlementAccount(jurPerson.getSettlementAccount());
            result.setJurPersonBik(jurPerson.getBik());
            result.setJurPersonCorrespondentAccount(jurPerson.getCorrespondentAccount());
            result.setJurPersonPhone(jurPerson.getPhone());
            result.setJurPersonIban(jurPerson.getIban());
            result.setJurPersonSwiftBic(jurPerson.getSwiftBic());
            result.setJurPersonRegistrationNumber(jurPerson.getRegistrationNumber());

            final Map<OfficialEmployeeRole, OfficialEmployee> officialEmployeeMap = jurPerson.getOfficialEmployees();
            // Missing official roles give an empty name instead of null.
            result.setJurPersonLeader(officialEmployeeMap.containsKey(OfficialEmployeeRole.LEADER) ?
                    officialEmployeeMap.get(OfficialEmployeeRole.LEADER).getName() : "");
            result.setJurPersonAccountant(officialEmployeeMap.containsKey(OfficialEmployeeRole.ACCOUNTANT) ?
                    officialEmployeeMap.get(OfficialEmployeeRole.ACCOUNTANT).getName() : "");
            result.setJurPersonTechnologist(officialEmployeeMap.containsKey(OfficialEmployeeRole.TECHNOLOGIST) ?
                    officialEmployeeMap.get(OfficialEmployeeRole.TECHNOLOGIST).getName() : "");
        }

        //Department
        final DepartmentEntity department = corporatedHierarchy.getDepartment();
        if (department != null) {
            result.setDepartmentName(department.getName());
            result.setDepartmentAddress(department.getAddress());
            result.setDepartmentId(department.getId());
            result.setDepartmentCode(department.getDepartmentId());
            // Only the id of the VAT accumulator is passed on, or null when the department has
            // none.
            result.setDepartmentVatAccumulator(department.getVatAccumulator() != null ? department.getVatAccumulator().getId() : null);
        }

        // Course names are set directly from the corporation, without the deep clone used for the
        // settings above.
        final Map<Integer, String> courseCustomNames = corporatedHierarchy.getCorporation().getCourseCustomNames();
        result.setCourseCustomNames(courseCustomNames);

        return result;
    }

    /**
     * @return Корпорация (системный синглтон)
     */
    public static Corporation getCorporation() {
        // Returns the single Corporation entity held by the EntityManager.
        return RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);
    }

    /**
     * @return Краткое название валюты из сущности корпорация
     */
    public static String getCurrencyShortName() {
        // Returns the short currency name meant for display in the GUI.
        Currency currency = getCorporation().getCurrency();
        return currency.getShortNameForGui();
    }

    /**
     * Возвращает дату начала расчетного периода
     * @param department Служба, для которой задан период
     * @return Максимум из даты закрытия периода службы и даты начала периода
     */
    public static Date getPeriodStartDate(@Nullable DepartmentEntity department) {
        // Natural ordering with nulls first makes null the smallest value, so any non-null date
        // wins. A department close date later than the client start date is returned; a department
        // with no close date, or a null department, yields the client start date, and both null
        // gives null.
        return Ordering.<Date>natural().nullsFirst().max(
                RestoServiceLocator.get(EntityManager.class).getClientPeriodStartDate(),
                department == null ? null : department.getPeriodCloseDate()
        );
    }

    /**
     * @return Все текущие запланированные смены периода.
     */
    @Op
    public static Collection<DepartmentPeriodCloseTask> getScheduledPeriodChanges() {
        // Returns every DepartmentPeriodCloseTask held by ScheduleDao.
        return RestoServiceLocator.get(ScheduleDao.class).getAll(DepartmentPeriodCloseTask.class);
    }

    /**
     * Убирает запланированную смену периода.
     * @param taskIds Список идентификаторов задач, которые надо удалить.
     */
    @Op
    public static void removeSchedules(@Arg("tasks") Collection<Guid> taskIds) {
        // Deletes each task by id, one call per id.
        for (Guid task : taskIds) {
            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            entityManager.delete(DepartmentPeriodCloseTask.class, task, false);
        }
    }

    /**
     * Добавляет список запланированных смен периодов.
     * @param tasks Задачи.
     */
    @Op
    public static void schedulePeriodChanges(
            @Arg("tasks") Collection<DepartmentPeriodCloseTask> tasks) {
        for (DepartmentPeriodCloseTask task : tasks) {
            // Each task is merged and either inserted or updated, so resending an existing task
            // updates it.
            task.mergeSaveOrUpdate();
        }
    }

    /**
     * Called on every entity before its GLN is validated, so an empty GLN is stored as null.
     */
    private static void filterStringValues(@NotNull CorporatedEntity entity) {
        if (StringUtils.isEmpty(entity.getGln())) {
            entity.setGln(null);
        }
    }
}
