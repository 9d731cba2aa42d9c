/*
 * Builds a snapshot of reference entities: the product tree, measure units, product categories,
 * cooking place types, users, roles and accounts, plus assembly charts per product when a start
 * date is given. The constructor reads all entity lists through EntityManager in one transaction,
 * deep-clones each entity and wraps it in ByValue; the getters unwrap them into new lists.
 * findDuplicates and validateUniqueness group each list by local id. fixDuplicates uses the same
 * grouping to give fresh local ids to the stored entities and then copies those ids onto the
 * snapshot entities.
 */
package resto.salesdata;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.back.accounting.Account;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductTreeEntity;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/** Референсные данные при загрузке данных кафе на бекап.
 * Только справочники, без бизнес данных (заказов, продаж и пр.)
 */
@DataClass
public class ReferenceData {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Date dateFrom;

    /**
     * Captured when the object is constructed, not when the data is sent anywhere.
     */
    private final Date dateUpload = new Date();

    /**
     * Also read once, at construction time.
     */
    private final String companyName = CafeSetup.getCompanyName();

    @NotNull
    private final List<ByValue<ProductTreeEntity>> productsAndGroups = new LinkedList<>();

    @NotNull
    private final List<ByValue<MeasureUnit>> measureUnits = new LinkedList<>();

    @NotNull
    private final List<ByValue<ProductCategory>> productCategories = new LinkedList<>();

    @NotNull
    private final List<ByValue<CookingPlaceType>> cookingPlaceTypes = new LinkedList<>();

    /**
     * Stays null when no start date is given, so getAssemblyCharts then returns null rather than
     * an empty map.
     */
    @NotNull
    private final Map<Product, Collection<AssemblyChart>> assemblyCharts;

    @NotNull
    private final List<ByValue<User>> users = new LinkedList<>();

    @NotNull
    private final List<ByValue<Role>> roles = new LinkedList<>();

    @NotNull
    private final List<ByValue<Account>> accounts = new LinkedList<>();

    /**
     * Leaves dateFrom and assemblyCharts null while the lists stay empty, so every collection
     * getter returns an empty list.
     */
    protected ReferenceData() {
        dateFrom = null;
        assemblyCharts = null;
    }

    public ReferenceData(Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // All entity lists are filled inside one transaction; the assembly charts are read
        // afterwards from AssemblyChartTable, outside it.
        em.runTransacted(() -> {
            em.getAll(ProductTreeEntity.class).forEach(entity -> {
                // The snapshot holds the result of deepClone with the entity's own id, and for
                // Product instances the excluded sections are cleared on that result.
                ProductTreeEntity clonedEntity = (ProductTreeEntity) entity.deepClone(entity.getId());
                if (clonedEntity instanceof Product) {
                    ((Product) clonedEntity).setExcludedSections(null);
                }
                productsAndGroups.add(new ByValue<>(clonedEntity));
            });
            // Sorting by name fixes the order of the product tree list; in fixDuplicates this
            // makes the alphabetically first entity of each local id group the one that keeps its
            // id.
            productsAndGroups.sort(Comparator.comparing(o -> o.value().getName()));
            // The remaining lists keep the order that em.getAll returns.
            productCategories.addAll(cloneAndWrap(em.getAll(ProductCategory.class)));
            measureUnits.addAll(cloneAndWrap(em.getAll(MeasureUnit.class)));
            cookingPlaceTypes.addAll(cloneAndWrap(em.getAll(CookingPlaceType.class)));
            users.addAll(cloneAndWrap(em.getAll(User.class)));
            roles.addAll(cloneAndWrap(em.getAll(Role.class)));
            accounts.addAll(cloneAndWrap(em.getAll(Account.class)));
        });
        // Charts are collected only when a start date is given.
        if (dateFrom != null) {
            HashMap<Product, Collection<AssemblyChart>> result = Maps.newHashMap();
            for (Product product : AssemblyChartTable.getInstance().getAllKeys()) {
                // Null keys and products flagged by isNotLoadAsemblyChartsToBackupDB are left out
                // of the map entirely, so lookups for them return null.
                if (product != null && !product.isNotLoadAsemblyChartsToBackupDB()) {
                    // Passes dateFrom as one bound of the intersection and null as the other.
                    Collection<AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByIntersection(product, dateFrom, null);
                    result.put(product, charts);
                }
            }
            assemblyCharts = result;
        } else {
            this.assemblyCharts = null;
        }
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateUpload() {
        return dateUpload;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Each getter builds a fresh ArrayList through unwrap, so adding or removing elements in the
     * result does not change this snapshot, though the entity objects themselves are shared.
     */
    public Collection<ProductTreeEntity> getProductsAndGroups() {
        return unwrap(productsAndGroups);
    }

    public Collection<MeasureUnit> getMeasureUnits() {
        return unwrap(measureUnits);
    }

    public Collection<ProductCategory> getProductCategories() {
        return unwrap(productCategories);
    }

    public Collection<CookingPlaceType> getCookingPlaceTypes() {
        return unwrap(cookingPlaceTypes);
    }

    public Map<Product, Collection<AssemblyChart>> getAssemblyCharts() {
        return assemblyCharts;
    }

    public Collection<User> getUsers() {
        return unwrap(users);
    }

    public Collection<Role> getRoles() {
        return unwrap(roles);
    }

    public Collection<Account> getAccounts() {
        return unwrap(accounts);
    }

    /**
     * Wraps the deepClone result of each entity, made with its own id; the unchecked cast relies
     * on deepClone returning the same type. An empty input gives an empty list.
     */
    private static <T extends PersistedEntity> Collection<ByValue<T>> cloneAndWrap(Collection<T> entities) {
        Collection<ByValue<T>> transformed = new ArrayList<>(entities.size());
        for (T entity : entities) {
            transformed.add(new ByValue<T>((T) entity.deepClone(entity.getId())));
        }
        return transformed;
    }

    private static <T extends PersistedEntity> Collection<T> unwrap(Collection<ByValue<T>> entities) {
        Collection<T> transformed = new ArrayList<>(entities.size());
        for (ByValue<T> value : entities) {
            transformed.add(value.value());
        }
        return transformed;
    }

    /** Находит дубликаты сущностей по LOCAL_ID */
    public List<List<PersistedEntity>> findDuplicates() {
        // Concatenates the duplicate groups of every list. Each list is checked on its own, so
        // equal local ids across, say, users and roles are not reported.
        List<List<PersistedEntity>> duplicates = new ArrayList<>();
        duplicates.addAll(findDuplicates(productsAndGroups));
        duplicates.addAll(findDuplicates(productCategories));
        duplicates.addAll(findDuplicates(measureUnits));
        duplicates.addAll(findDuplicates(cookingPlaceTypes));
        duplicates.addAll(findDuplicates(users));
        duplicates.addAll(findDuplicates(roles));
        duplicates.addAll(findDuplicates(accounts));
        return duplicates;
    }

    /** Простановка LOCAL_ID для дубликатов */
    public void fixDuplicates() {
        // Works in one transaction on the stored entities, using the snapshot only to find which
        // ones clash.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            for (List<PersistedEntity> dups : findDuplicates()) {
                Iterator<PersistedEntity> it = dups.iterator();
                // The first entity of each group keeps its local id and each later one gets a new
                // one; a group of three sharing local id 12 gets two new ids.
                it.next(); // пропускаем одного
                while (it.hasNext()) {
                    PersistedEntity entity = it.next();

                    // The stored entity is loaded by class and id, so the new local id is set on
                    // it and not only on the snapshot entity.
                    PersistedEntity originalEntity = em.get(entity.getClass(), entity.getId());
                    @SuppressWarnings("unchecked")
                    PersistedEntityLoader loader = AllEntityLoaders.getEntityLoader(entity.getClass());
                    // A loader must be registered for the entity class; otherwise the error from
                    // Exceptions.illegalArgument is thrown and the transaction body stops.
                    if (loader == null) {
                        throw Exceptions.illegalArgument("Can't find loader for originalEntity with class %s", entity.getClass());
                    }

                    // The code expects setLocalId(-1) to make the entity take a new local id; if
                    // getLocalId still returns -1, an exception ends the fix.
                    originalEntity.setLocalId(-1);
                    int newLocalId = originalEntity.getLocalId();
                    if (newLocalId == -1) {
                        throw Exceptions.illegalState("Local id was not set for %s", originalEntity);
                    }
                    LOG.info("Fixing duplicate localId in " + originalEntity + " new localId = " + newLocalId);
                    // Copies the new id onto the snapshot entity, so later findDuplicates or
                    // validateUniqueness calls see it.
                    entity.setLocalId(originalEntity.getLocalId());
                }
            }
        });
    }

    /** Находит дубликаты в списке entities по полю localId. */
    private static List<List<PersistedEntity>> findDuplicates(List<? extends ByValue<? extends PersistedEntity>> entities) {
        // Keys are local ids and values hold entities in list order; duplicatesFound lets the
        // no-duplicate case return without scanning the map. For local ids 5, 7, 5 the result is
        // one group holding the first and third entity; groups come back in HashMap order.
        Map<Integer, List<PersistedEntity>> entitiesByLocalId = new HashMap<>();
        boolean duplicatesFound = false;
        if (!entities.isEmpty()) {
            for (ByValue<? extends PersistedEntity> v : entities) {
                PersistedEntity entity = v.value();
                List<PersistedEntity> entitiesList;
                if (entitiesByLocalId.containsKey(entity.getLocalId())) {
                    entitiesList = entitiesByLocalId.get(entity.getLocalId());
                    duplicatesFound = true;
                } else {
                    entitiesList = new ArrayList<>();
                    entitiesByLocalId.put(entity.getLocalId(), entitiesList);
                }
                entitiesList.add(entity);
            }
        }
        if (!duplicatesFound) {
            return Collections.emptyList();
        }
        List<List<PersistedEntity>> duplicates = new ArrayList<>();
        for (List<PersistedEntity> list : entitiesByLocalId.values()) {
            if (list.size() > 1) {
                duplicates.add(list);
            }
        }
        return duplicates;
    }

    /** Проверка уникальности всех справочников по LOCAL_ID. */
    public void validateUniqueness() {
        validateUniqueness(productsAndGroups);
        validateUniqueness(productCategories);
        validateUniqueness(measureUnits);
        validateUniqueness(cookingPlaceTypes);
        validateUniqueness(users);
        validateUniqueness(roles);
        validateUniqueness(accounts);
    }

    /** Проверка, что внутри entities все сущности имеют уникальные LOCAL_ID. */
    private static <T extends PersistedEntity> void validateUniqueness(List<ByValue<T>> entities) {
        // Stops at the first repeat: for local ids 3, 8, 3 the exception carries the third entity
        // and the first one.
        if (!entities.isEmpty()) {
            // Для проверки дубликатов исползуем словарь
            // ключ = LOCAL_ID, значение = сущность с таким LOCAL_ID.
            Map<Integer, PersistedEntity> entitiesByLocalId = new HashMap<>(entities.size());
            for (ByValue<? extends PersistedEntity> v : entities) {
                PersistedEntity entity = v.value();
                if (entitiesByLocalId.containsKey(entity.getLocalId())) {
                    throw new DuplicateReferenceItemsException(entity, entitiesByLocalId.get(entity.getLocalId()));
                }
                entitiesByLocalId.put(entity.getLocalId(), entity);
            }
        }
    }

    private static List<ByValue<PersistedEntity>> getAllWrapped(Class<? extends PersistedEntity> cls) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ArrayList<ByValue<PersistedEntity>> list = new ArrayList<>();
        for (PersistedEntity e : em.getAll(cls)) {
            list.add(new ByValue<>(e));
        }
        return list;
    }

}
