/*
 * Implements the remote "products" operations that create, update, delete and restore
 * nomenclature: products, groups, categories, tax categories, measure units, scales and sizes,
 * tags, allergens and quick-label menus. Changes are written through EntityUtil or the
 * EntityManager and most of them are announced through BackEvents. Incoming ByValue objects carry
 * the client's state; helpers match them to stored originals, relink references to already saved
 * entities, keep containers and factors the client left out, and check deletions against usages.
 * Read-only operations gather price-list items by date, department and schedule, pick top
 * ingredients from assembly charts and estimate expired stock from balances and incoming invoices.
 * Nutrition values of composite products are recomputed recursively from their assembly-chart
 * items, per department and size, and folded into the product's list by mergeNutritionValues.
 */
package resto.back.store;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Interval;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.reports.DateDetalization;
import resto.back.reports.StoreProductPair;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListService;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.timetable.TimeTableItem;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentFilter;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.chain.menu.dto.PriceListDto;
import resto.chain.menu.dto.PriceListItemDto;
import resto.chain.menu.dto.PriceListItemKeyDto;
import resto.chain.production.ProductionOrderBlank;
import resto.config.CookingPlaceType;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.ChoiceBinding;
import resto.front.ChoiceBindingRedefinition;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.front.setup.QuickLabels;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.protocol.RestApiV3ErrorInfo;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.ExceptionTestUtil;
import resto.utils.Pair;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

import static java.math.BigDecimal.ZERO;
import static resto.back.store.NutritionValueRecalcStrategy.RECALC_INGREDIENTS;
import static resto.back.store.NutritionValueRecalcStrategy.RECALC_USAGES;
import static resto.core.EntityUtil.getOriginalEntity;
import static resto.core.RestoServiceLocator.get;
import static resto.protocol.RestApiError.back;
import static resto.protocol.RestApiError.backWarn;
import static resto.utils.DecimalUtils.MATH_AMOUNT_STRATEGY;

/**
 * Класс biz-функций по работе с номенклатурой и товарами
 */
@SuppressWarnings("unused")
@RemoteService(name = "products")
public class ProductsService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Saves a batch of quick-label menus. For each one it looks up whether the id is new, removes
     * competing live labels for the same department and section, saves or updates, and then fires
     * exactly one of the deleted, created or changed events for the label's section.
     */
    @ApiVisibleMethod
    @Op
    public static void saveOrUpdateQuickLabels(@Arg("labels") Collection<ByValue<QuickLabels>> labels) {
        for (ByValue<QuickLabels> quickLabels : labels) {
            // Existence is checked before saveOrUpdateEntity runs, because after the save the
            // entity would always be found and every label would be reported as changed rather
            // than created.
            boolean created = get(EntityManager.class).get(QuickLabels.class, quickLabels.value().getId()) == null;
            // Runs before the save so the incoming labels end up as the only live set for their
            // department and section; for an incoming deleted label the helper does nothing.
            deleteDuplicatesIfExist(quickLabels.value());
            QuickLabels labelsNew = EntityUtil.saveOrUpdateEntity(quickLabels);
            // A deleted incoming label is still saved first, then the deleted flag is set on the
            // stored entity inside an updating()/update() pair so the change is persisted as an
            // entity update.
            if (quickLabels.value().isDeleted()) {
                labelsNew.updating();
                labelsNew.setDeleted(true);
                labelsNew.update();
                BackEvents.fireFastMenuDeleted(labelsNew.getSection());
            } else {
                if (created) {
                    BackEvents.fireFastMenuCreated(labelsNew.getSection());
                } else {
                    BackEvents.fireFastMenuChanged(labelsNew.getSection());
                }
            }
        }
    }

    /**
     * Marks as deleted every other live QuickLabels stored for the same department and section as
     * the given one, logging the ids involved. Deleted incoming labels leave stored ones
     * untouched.
     */
    private static void deleteDuplicatesIfExist(QuickLabels quickLabels) {
        if (quickLabels.isDeleted()) {
            return;
        }
        LoadedQuickLabelsDao dao = get(LoadedQuickLabelsDao.class);
        // The incoming label's own id is excluded, so an update of an existing record never
        // deletes itself; already deleted records are ignored so they are not rewritten.
        List<QuickLabels> quickLabelsList = dao.getQuickLabels(quickLabels.getDepartment(), quickLabels.getSection()).stream()
                .filter(ql -> !ql.isDeleted())
                .filter(ql -> !ql.getId().equals(quickLabels.getId()))
                .collect(Collectors.toList());
        if (!quickLabelsList.isEmpty()) {
            LOG.warn.format("Deleting existing QuickLabels in favor of incoming. Existing: %s, incoming: %s",
                    Lists.newArrayList(Iterators.transform(quickLabelsList.iterator(), Entity::getId)), quickLabels.getId());
            quickLabelsList.stream().forEach(ql -> {
                ql.updating();
                ql.setDeleted(true);
                ql.update();
            });
        }
    }

    /**
     * Gives the entities 1-based positions in list order; for a list of three entries the
     * positions become 1, 2 and 3. Positions of entities not in the list are left as they were.
     */
    @Op
    public static void updateProductsPositions(@Arg("list") List<ProductTreeEntity> list) {
        int pos = 0;
        for (ProductTreeEntity entry : list) {
            pos++;
            entry.setPosition(pos);
        }
    }

    /**
     * Applies a bulk import of categories, groups and products in a fixed order: categories, then
     * groups from the root down, then products, then the delete and undelete lists, and finally
     * local ids copied back. Later steps look up entities saved by earlier steps through the
     * categoryById and groupsById maps, so this order is required. Null lists are skipped.
     */
    @Op
    public static void updateProductsAndGroups(
            @Arg("categoriesToCreateOrUpdate") List<ByValue<ProductCategory>> categoriesToCreateOrUpdate,
            @Arg("categoriesToDelete") List<ProductCategory> categoriesToDelete,
            @Arg("categoriesToUnDelete") List<ProductCategory> categoriesToUnDelete,
            @Arg("productsToCreateOrUpdate") List<ByValue<Product>> productsToCreateOrUpdate,
            @Arg("productsToDelete") List<Product> productsToDelete,
            @Arg("productsToUnDelete") List<Product> productsToUnDelete,
            @Arg("groupsToCreateOrUpdate") List<ByValue<ProductGroup>> groupsToCreateOrUpdate,
            @Arg("groupsToDelete") List<ProductGroup> groupsToDelete,
            @Arg("groupsToUnDelete") List<ProductGroup> groupsToUnDelete
    ) {
        // The import event is fired before any entity of the batch is written.
        BackEvents.fireProductsImportedFromRKeeper();

        final Map<Guid, ProductCategory> categoryById = Maps.newHashMap();
        final Map<Guid, ProductGroup> groupsById = Maps.newHashMap();
        final EntityManager em = get(EntityManager.class);

        // Saved categories are remembered by id so products further down can be linked to the
        // stored category rather than to the incoming copy.
        if (categoriesToCreateOrUpdate != null) {
            for (ByValue<ProductCategory> category : categoriesToCreateOrUpdate) {
                ProductCategory entityProductCategory = EntityUtil.saveOrUpdateEntity(category);

                if (entityProductCategory != null) {
                    entityProductCategory.setDeleted(category.value().isDeleted());
                    categoryById.put(entityProductCategory.getId(), entityProductCategory);
                }
            }
        }

        // Counts ancestors of each incoming group by walking getParent() on the incoming value: a
        // root has 0, its child 1, a grandchild 2.
        if (groupsToCreateOrUpdate != null) {
            final Map<Guid, Integer> parentsCount = Maps.newHashMap();
            for (ByValue<ProductGroup> group : groupsToCreateOrUpdate) {
                int parentCount = 0;
                for (ProductGroup parent = group.value().getParent(); parent != null; parent = parent.getParent()) {
                    parentCount++;
                }
                parentsCount.put(group.value().getId(), parentCount);
            }

            // Sorting by that depth saves parents before children, so when a child is processed
            // its parent is already in groupsById and the child is linked to the saved parent. The
            // passed list itself is reordered.
            groupsToCreateOrUpdate.sort(Comparator.comparingInt(o -> parentsCount.get(o.value().getId())));

            for (ByValue<ProductGroup> group : groupsToCreateOrUpdate) {
                // The parent is replaced with the group saved earlier in this batch, or with the
                // stored group; if neither is found the incoming reference is kept.
                if (group.value().getParent() != null) {
                    ProductGroup productGroup = getGroupById(group.value().getParent().getId(), groupsById, em);
                    if (productGroup != null) group.value().setParent(productGroup);
                }

                group.value().setTaxCategory(group.value().getTaxCategory());

                ProductGroup entityGroup = EntityUtil.saveOrUpdateEntity(group);
                // The visibility filter is recomputed from the incoming value after saving, so
                // only root groups can keep a filter.
                updateVisibilityFilter(entityGroup, group.value().getVisibilityFilter());
                if (entityGroup != null) {
                    entityGroup.setDeleted(group.value().isDeleted());
                    groupsById.put(entityGroup.getId(), entityGroup);
                }
            }
        }

        // Found lazily on the first saved product that has no accounting category and then reused
        // for the rest of the batch.
        AccountingCategory systemAccountingCategory = null;
        List<AccountingCategory> accountingCategoryList = em.getAllNotDeletedCopy(AccountingCategory.class);

        if (productsToCreateOrUpdate != null) {
            for (ByValue<Product> product : productsToCreateOrUpdate) {
                // Products are relinked to groups saved in this call in the same way as groups
                // are, so a product and its new parent group can arrive in one batch.
                if (product.value().getParent() != null) {
                    ProductGroup productGroup = getGroupById(product.value().getParent().getId(), groupsById, em);
                    if (productGroup != null) product.value().setParent(productGroup);
                }

                // Only modifier bindings that point at a group are relinked; product modifiers
                // keep their incoming references.
                if (product.value().getAllModifiers() != null) {
                    for (ChoiceBinding cb : product.value().getAllModifiers()) {
                        ProductGroup origEntity = cb.getModifier() instanceof ProductGroup
                                ? getGroupById(cb.getModifier().getId(), groupsById, em) : null;
                        if (origEntity != null) {
                            cb.setModifier(origEntity);
                        }
                    }
                }

                // Prefers the category saved earlier in this call and otherwise loads it from the
                // EntityManager; if neither exists the category becomes null.
                if (product.value().getCategory() != null) {
                    Guid categoryId = product.value().getCategory().getId();
                    ProductCategory category = categoryById.get(categoryId);
                    product.value().setCategory(category != null ? category : em.get(ProductCategory.class, categoryId));
                }

                product.value().setTaxCategory(product.value().getTaxCategory());
                // Containers and factors missing from the incoming product are taken from the
                // stored original before saving, so a client that did not send them cannot drop
                // them.
                restoreContainers(product);
                ProductHelper.restoreMissingFactors(product.value(), getOriginalEntity(product));

                Product entityProduct = EntityUtil.saveOrUpdateEntity(product);
                if (entityProduct != null) {
                    entityProduct.setDeleted(product.value().isDeleted());
                    // Products without an accounting category get a default one. The loop stops at
                    // the first system category; if the list has none, the last category in the
                    // list is the one assigned, and an empty list leaves the product without a
                    // category.
                    if (entityProduct.getAccountingCategory() == null) {
                        if (systemAccountingCategory == null) {
                            for (AccountingCategory ac : accountingCategoryList) {
                                systemAccountingCategory = ac;
                                if (systemAccountingCategory.isSystem()) {
                                    break;
                                }
                            }
                        }
                        if (systemAccountingCategory != null) {
                            entityProduct.setAccountingCategory(systemAccountingCategory);
                        }
                    }
                }
            }
        }

        // Undelete is applied after delete inside markAllDeleted, so an entity that appears in
        // both lists ends up not deleted.
        markAllDeleted(productsToDelete, productsToUnDelete);
        markAllDeleted(groupsToDelete, groupsToUnDelete);
        markAllDeleted(categoriesToDelete, categoriesToUnDelete);

        // Runs last, after all saves, so the original entity of every incoming value can be found
        // and given the client's local id.
        copyLocalIds(categoriesToCreateOrUpdate);
        copyLocalIds(groupsToCreateOrUpdate);
        copyLocalIds(productsToCreateOrUpdate);
    }

    /**
     * Looks up a group first among those saved in the current batch and then in the EntityManager;
     * returns null when the id is unknown to both.
     */
    @Nullable
    private static ProductGroup getGroupById(@NotNull Guid groupId, @NotNull Map<Guid, ProductGroup> groupsById, @NotNull EntityManager em) {
        ProductGroup productGroup = groupsById.get(groupId);
        if (productGroup != null) return productGroup;
        return em.get(ProductGroup.class, groupId);
    }

    /**
     * Null collections are allowed and ignored.
     */
    private static void copyLocalIds(Collection<? extends ByValue<? extends PersistedEntity>> sourceValues) {
        if (sourceValues != null) {
            for (ByValue<? extends PersistedEntity> value : sourceValues) {
                copyLocalId(value);
            }
        }
    }

    /**
     * Copies the local id from the incoming value onto the stored original of that value.
     */
    private static void copyLocalId(ByValue<? extends PersistedEntity> value) {
        getOriginalEntity(value).setLocalId(value.value().getLocalId());
    }

    /**
     * Merges the stored product's containers with the incoming ones by id into the incoming
     * product. Originals come first; an incoming container with the same id replaces the original
     * in its slot, and new ones are appended. For original [A, B] and incoming [B', C] the result
     * is [A, B', C], so containers the client omitted are kept.
     */
    private static void restoreContainers(ByValue<Product> value) {
        Product newProduct = value.value();
        Product origProduct = getOriginalEntity(value);
        // Without a stored original there is nothing to restore and the incoming containers are
        // used as they are.
        if (origProduct != null) {
            LinkedHashMap<Guid, Container> containers = new LinkedHashMap<>();

            //имеет значение порядок
            origProduct.getContainers().forEach(c -> {
                Container container = containers.put(c.getId(), c);
            });
            newProduct.getContainers().forEach(c -> {
                Container container = containers.put(c.getId(), c);
            });

            newProduct.setContainers(new ArrayList<Container>(containers.values()));
        }
    }

    /**
     * Sets the deleted flag on the stored entity for each listed id, first to true for
     * entitiesToDelete and then to false for entitiesToUnDelete. Either list may be null.
     */
    private static void markAllDeleted(
            @Nullable List<? extends PersistedEntity> entitiesToDelete,
            @Nullable List<? extends PersistedEntity> entitiesToUnDelete
    ) {
        EntityManager entityManager = get(EntityManager.class);

        if (entitiesToDelete != null) {
            for (PersistedEntity entity : entitiesToDelete) {
                entityManager.getStrict(PersistedEntity.class, entity.getId()).setDeleted(true);
            }
        }

        if (entitiesToUnDelete != null) {
            for (PersistedEntity entity : entitiesToUnDelete) {
                entityManager.getStrict(PersistedEntity.class, entity.getId()).setDeleted(false);
            }
        }
    }

    /**
     * Saves or updates each supplier info in the order given; nothing else is changed and no
     * events are fired.
     */
    @Op
    public static void updateSupplierInfos(@Arg("supplierInfoList") List<ByValue<SupplierInfo>> list) {
        EntityManager entityManager = get(EntityManager.class);
        for (ByValue<SupplierInfo> supplierInfo : list) {
            EntityUtil.saveOrUpdateEntity(supplierInfo);
        }
    }

    @Op
    public static void updateSupplierProduct(@Arg("supplierProduct") ByValue<Product> supplierProduct) {
        EntityUtil.saveOrUpdateEntity(supplierProduct);
    }

    /**
     * Creates, updates, deletes and restores tax categories. An incoming category is created when
     * no stored one has its id and updated otherwise, with a matching event; updates also bump the
     * revision of the products linked to the category so that dependent data is refreshed.
     */
    @Op
    public static void updateTaxCategoryList(
            @Arg("taxCategoriesToCreateOrUpdate") @Nullable Collection<ByValue<TaxCategory>> taxCategoriesToCreateOrUpdate,
            @Arg("taxCategoriesToDelete") @Nullable Collection<TaxCategory> taxCategoriesToDelete,
            @Arg("taxCategoriesToUnDelete") @Nullable Collection<TaxCategory> taxCategoriesToUnDelete
    ) {
        EntityManager em = get(EntityManager.class);

        if (taxCategoriesToCreateOrUpdate != null) {
            for (ByValue<TaxCategory> taxCategory : taxCategoriesToCreateOrUpdate) {
                TaxCategory existingTaxCategory = em.get(TaxCategory.class, taxCategory.value().getId());
                if (existingTaxCategory == null) {
                    EntityUtil.saveEntity(taxCategory);
                    BackEvents.fireTaxCategoryCreated(taxCategory.value());
                } else {
                    EntityUtil.updateEntity(taxCategory);
                    BackEvents.fireTaxCategoryUpdated(taxCategory.value());

                    ProductHelper.bumpProductsRevision(existingTaxCategory);
                }
            }
        }

        if (taxCategoriesToDelete != null) {
            for (TaxCategory entity : taxCategoriesToDelete) {
                // Throws before anything is changed when the category is the cafe's prepayment tax
                // category; categories earlier in the list have already been deleted by then.
                checkUsage(entity);

                TaxCategory existingTaxCategory = em.getStrict(TaxCategory.class, entity.getId());
                existingTaxCategory.setDeleted(true);
                BackEvents.fireTaxCategoryDeleted(existingTaxCategory);
            }
        }

        if (taxCategoriesToUnDelete != null) {
            for (TaxCategory entity : taxCategoriesToUnDelete) {
                TaxCategory existingTaxCategory = em.getStrict(TaxCategory.class, entity.getId());
                existingTaxCategory.setDeleted(false);
                BackEvents.fireTaxCategoryDeleted(existingTaxCategory);
            }
        }
    }

    /**
     * Throws a displayable error naming the category when it is the one set as the prepayment tax
     * category in CafeSetup; any other category passes.
     */
    private static void checkUsage(TaxCategory entity) {
        CafeSetup cafe = CafeSetup.getCafe();
        TaxCategory prepayNds = cafe.getPrepayTaxCategory();
        if (prepayNds != null && prepayNds.getId().equals(entity.getId())) {
            throw DisplayableException.error(RestoServerErrors.TaxCategoryIsUsedForCafeSetupPrepayNds, entity.getName());
        }
    }

    /**
     * Undeletes and updates the categories in listUpdate, marks those in listDelete as deleted and
     * creates one category per name in listCreate, in that order. None of the lists may be null.
     */
    @Op
    public static void updateProductCategoryList(
            @Arg("listCreate") List<String> listCreate,
            @Arg("listUpdate") List<ByValue<ProductCategory>> listUpdate,
            @Arg("listDelete") List<ProductCategory> listDelete
    ) {
        for (ByValue<ProductCategory> pc : listUpdate) {
            EntityUtil.updateEntity(pc).setDeleted(false);
        }

        for (ProductCategory pc : listDelete) {
            pc.markDeleted();
        }

        // Each creation checks the create permission separately, so a missing permission fails on
        // the first name after updates and deletions have already been applied.
        for (String name : listCreate) {
            createProductCategory(name);
        }
    }

    /**
     * Creates and saves a category with a fresh id and the given name after checking
     * CAN_CREATE_PRODUCT_CATEGORY.
     */
    @Op
    public static ProductCategory createProductCategory(@Arg("name") String name) {
        PermissionHelper.checkPermission(Permission.CAN_CREATE_PRODUCT_CATEGORY);
        ProductCategory pc = new ProductCategory(Guid.next(), name);
        pc.save();
        return pc;
    }

    /**
     * Creates a product: supplier price lists are checked against the original (if any), the
     * product is saved, codes are generated when the flags ask for it, creator and modifier are
     * set to the session user, and the entity is updated before the created event is fired.
     */
    @Op
    public static Product createProduct(@Arg("product") ByValue<Product> product,
                                        @Arg("overrideFastCode") boolean overrideFastCode,
                                        @Arg("overrideCode") boolean overrideCode) {
        Product originalProduct = getOriginalEntity(product);
        SupplierPriceListService.checkPriceListsOnProductUpdate(product.value(), originalProduct);
        Product p = EntityUtil.saveEntity(product);
        // Codes are generated after the save, so the new product is already among the stored
        // entities when createNextProductNum and createNextProductCode scan them.
        setProductTreeEntityCodes(p, overrideCode, overrideFastCode);
        p.setUserCreated(TerminalSessionImpl.getUserSafe());
        p.setUserModified(TerminalSessionImpl.getUserSafe());
        p.update();
        BackEvents.fireProductCreated(p);
        return p;
    }

    /**
     * Validates a product for the REST API v3 before delegating to createProduct. Errors for id,
     * group, modifiers, tax category and category are collected under the "/product" path instead
     * of being thrown, so one call reports every problem.
     */
    @IgnoreUsageCheck("RMS-47646 API v3: пример использования нового апи валидации")
    @Op
    public static Product createProductApiV3(@Arg("product") ByValue<Product> product,
                                             @Arg("overrideFastCode") boolean overrideFastCode,
                                             @Arg("overrideCode") boolean overrideCode
    ) {
        RestApiV3ErrorInfo factory = RestApiV3ErrorInfo.instance("/product");
        Product p = product.value();

        if (p.getId() == null) {
            factory.error("id", s -> back(s).format("empty id"));
        }
        ProductGroup productGroup = p.getParent();
        if (productGroup != null) {
            if (productGroup.isDeleted()) {
                factory.error("productGroup", s -> back(s).format("productGroup is deleted: %s", productGroup));
            }
        }

        validateModifiers(p, factory);

        TaxCategory taxCategory = p.getTaxCategory();
        if (taxCategory != null) {
            if (taxCategory.isDeleted()) {
                factory.error("taxCategory", s -> back(s).format("taxCategory is deleted: %s", taxCategory));
            }
        }

        factory.warn(null, s -> backWarn(s).format("test warning"));

        ProductCategory category = p.getCategory();
        if (category != null) {
            if (category.isDeleted()) {
                factory.error("productCategory", s -> back(s).format("productCategory is deleted: %s", category));
            }
        }

        // When any error was collected, errors and warnings are attached to the current request
        // info and null is returned without saving anything.
        if (!factory.getErrors().isEmpty()) {
            RequestInfo info = RestoServiceLocator.get(ActivityManager.class).getRequestInfoById();
            info.addAllWarnings(factory.getErrors());
            info.addAllWarnings(factory.getWarnings());
            return null;
        }

        // On the success path a request info must exist, otherwise the call fails before the
        // product is created.
        RequestInfo info = RestoServiceLocator.get(ActivityManager.class).getRequestInfoById();
        Objects.requireNonNull(info, "RequestInfo for Rest API v3 call not set");

        Product result = createProduct(product, overrideFastCode, overrideCode);
        info.addWarning(backWarn(factory.getxPath()).format("test warning"));
        return result;
    }

    /**
     * Checks a product's modifier bindings and records errors under "modifiers[i]" paths. A null
     * list means nothing to check. A product of type MODIFIER that has modifiers gets a single
     * error and its bindings are not checked further.
     */
    private static void validateModifiers(Product product, @NotNull RestApiV3ErrorInfo factory) {
        List<ChoiceBinding> modifiers = product.getModifiers();
        if (modifiers == null) {
            return;
        }
        if (!modifiers.isEmpty()) {
            if (product.getType() == ProductType.MODIFIER) {
                factory.error("modifiers", p -> back(p).format("product with type MODIFIER could not contains modifiers"));
                return;
            }
        }
        int i = 0;
        RestApiV3ErrorInfo f;
        for (ChoiceBinding modifier : modifiers) {
            // Each binding gets its own indexed sub-path, so an error in the third binding is
            // reported under index 2.
            f = factory.array("modifiers", i++);
            ProductTreeEntity productTreeEntity = modifier.getModifier();
            if (productTreeEntity instanceof Product) {
                validateModifierAsProduct(modifier, null, f);
            } else if (productTreeEntity instanceof ProductGroup) {
                validateModifierAsProductGroup(modifier, f);
            } else {
                // Bindings pointing at anything other than a product or group abort validation
                // with an exception rather than a collected error.
                throw RestoException.format("Nomenclature type %s not supported, expected: Product, ProductGroup.",
                        productTreeEntity.getClass().getSimpleName());
            }
        }
    }

    /**
     * Validates a group binding. A deleted group or a minimum above the maximum stops the check;
     * otherwise the default amount, free amount, required flag and each child modifier are checked
     * and all failures are collected.
     */
    private static void validateModifierAsProductGroup(@NotNull ChoiceBinding parent, @NotNull RestApiV3ErrorInfo info) {
        ProductGroup productGroup = (ProductGroup) parent.getModifier();
        if (productGroup.isDeleted()) {
            info.error("modifier/deleted", s -> back(s).format("productGroup is deleted: %s", productGroup));
            return;
        }

        // This early return is needed because Range.closed throws IllegalArgumentException when
        // the lower bound exceeds the upper one, which would turn a validation error into a crash.
        if (parent.getMinimumAmount() > parent.getMaximumAmount()) {
            info.error("minimumAmount", s -> back(s).format("minimumAmount is greater than maximumAmount: min:%d, max:%d",
                    parent.getMinimumAmount(), parent.getMaximumAmount()));
            return;
        }
        // With min 1 and max 3, a default of 0 or 4 is reported and 1 to 3 pass.
        if (!Range.closed(parent.getMinimumAmount(), parent.getMaximumAmount()).contains(parent.getDefaultAmount())) {
            info.error("defaultAmount", s -> back(s).format("defaultAmount:%s out of range: min:%d, max:%d",
                    parent.getDefaultAmount(), parent.getMinimumAmount(), parent.getMaximumAmount()));
        }
        if (parent.getFreeOfChargeAmount() > parent.getMaximumAmount()) {
            info.error("freeOfChargeAmount", s -> back(s).format("freeOfChargeAmount:%d greater than maximumAmount:%d",
                    parent.getFreeOfChargeAmount(), parent.getMaximumAmount()));
        }
        // Required bindings need a minimum of at least 1 and optional ones a minimum of exactly 0;
        // required with min 0, or optional with min 2, both produce this error.
        if (parent.isRequired() && parent.getMinimumAmount() < 1 ||
                !parent.isRequired() && parent.getMinimumAmount() != 0) {
            info.error("minimumAmount", s -> back(s).format(
                    "for required modifiers minimumAmount should >= 1, for not required minimumAmount = 0:" +
                            "required:%s, minimumAmount:%d ", parent.isRequired(), parent.getMinimumAmount()));
        }
        // Children are validated with the group binding as parent, so they must be MODIFIER
        // products directly inside that group.
        if (parent.getChildModifiers() == null) {
            return;
        }

        int i = 0;
        for (ChoiceBinding child : parent.getChildModifiers()) {
            validateModifierAsProduct(child, parent, info.array("modifiers", i++));
        }
    }

    /**
     * Validates a product used as a modifier, alone or under a group binding. Membership in the
     * parent group is checked first and stops the check on failure; deletion, type and nested
     * modifiers are then reported separately before the binding validates its own parameters
     * against the parent.
     */
    private static void validateModifierAsProduct(@NotNull ChoiceBinding modifier,
                                                  @Nullable ChoiceBinding parent,
                                                  @NotNull RestApiV3ErrorInfo factory) {
        if (!isBelongToGroup(parent, modifier)) {
            factory.error(null, s -> back(s).format("modifier[%s, %s] is not belong to modifiers group[%s, %s]",
                    modifier.getModifier().getId(), modifier.getModifier().getName(),
                    parent.getModifier().getId(), parent.getModifier().getName()));
            return;
        }
        Product product = (Product) modifier.getModifier();
        if (product.isDeleted()) {
            factory.error("modifier/deleted",
                    s -> back(s).format("product is deleted: %s", product));
        }
        if (product.getType() != ProductType.MODIFIER) {
            factory.error("modifier/type", s -> back(s)
                    .format("product passed as modifier not a modifier: %s", product));
        }
        // Modifiers may not carry their own modifiers; an empty child list is replaced with null
        // so that empty and missing are stored the same way.
        if (modifier.getChildModifiers() != null && !modifier.getChildModifiers().isEmpty()) {
            factory.error("modifier/chilModifiers",
                    s -> back(s).format("childModifiers not allowed in other modifiers"));
        } else {
            modifier.setChildModifiers(null);
        }
        modifier.validateParams(factory, parent);
    }

    /**
     * Returns true when there is no parent group; otherwise true only if the modifier is one of
     * the group's direct child products of type MODIFIER. Products in nested subgroups, or of
     * another type, do not count.
     */
    private static boolean isBelongToGroup(@Nullable ChoiceBinding parent, @NotNull ChoiceBinding modifier) {
        if (parent == null) {
            // modifier isnt belong to some group
            return true;
        }
        ProductGroup productGroup = (ProductGroup) parent.getModifier();
        Set<ProductTreeEntity> childModifiers = productGroup.getChildProducts().stream()
                .filter(p -> p.getType() == ProductType.MODIFIER).collect(Collectors.toSet());

        return childModifiers.contains(modifier.getModifier());
    }

    /**
     * Данный метод генерирует номенклатурные коды для продуктов и групп
     *
     * @param productTreeEntity - Entity для установки номенклатурных кодов
     */
    public static void setProductTreeEntityCodes(@NotNull ProductTreeEntity productTreeEntity,
                                                 boolean overrideNomenclatureCode, boolean overrideFastCode) {
        // Either code is regenerated only when its flag is set; when neither flag is set the
        // entity keeps whatever codes it was given.
        if (overrideNomenclatureCode) {
            createNextProductNum(productTreeEntity);
        }
        if (overrideFastCode) {
            createNextProductCode(productTreeEntity);
        }
    }

    /**
     * Sets num to one more than the largest numeric num among stored, not deleted entities of the
     * same kind: products versus groups, and outer versus not outer. Products are padded to five
     * digits and groups to four: a largest product num "00041" gives "00042"; no numeric nums give
     * "00001"; a group at "9999" becomes "10000" since padding never truncates.
     */
    public static void createNextProductNum(@NotNull ProductTreeEntity productTreeEntity) {
        final Collection<ProductTreeEntity> oldProductTreeEntities =
                get(EntityManager.class).getAllNotDeletedCopy(ProductTreeEntity.class);

        // Non-numeric nums such as "A-12" are skipped, so they neither block nor affect the
        // sequence.
        BigInteger nextNomenclatureCode = oldProductTreeEntities.stream()
                .filter(entity -> isOuter(productTreeEntity) == isOuter(entity)
                        && productTreeEntity.isProduct() == entity.isProduct())
                .filter(entity -> entity.getNum() != null
                        && NUMBER_PATTERN.matcher(entity.getNum()).matches())
                .map(entity -> new BigInteger(Objects.requireNonNull(entity.getNum())))
                .max(BigInteger::compareTo)
                .orElse(BigInteger.ZERO)
                .add(BigInteger.ONE);

        productTreeEntity.setNum(String.format(
                productTreeEntity.isProduct() ? "%05d" : "%04d",
                nextNomenclatureCode));
    }

    /**
     * Sets code to one more than the largest numeric code among stored, not deleted entities with
     * the same outer flag, counting products and groups together. The fallback of -1 makes the
     * first code "0"; a largest code "57" yields "58".
     */
    public static void createNextProductCode(@NotNull ProductTreeEntity productTreeEntity) {
        final Collection<ProductTreeEntity> oldProductTreeEntities =
                get(EntityManager.class).getAllNotDeletedCopy(ProductTreeEntity.class);

        BigInteger nextFastCode = oldProductTreeEntities.stream()
                .filter(entity -> isOuter(productTreeEntity) == isOuter(entity))
                .filter(entity -> NUMBER_PATTERN.matcher(entity.getCode()).matches())
                .map(entity -> new BigInteger(entity.getCode()))
                .max(BigInteger::compareTo)
                .orElse(BigInteger.ZERO.subtract(BigInteger.ONE))
                .add(BigInteger.ONE);

        productTreeEntity.setCode(String.format("%d", nextFastCode));
    }

    /**
     * Only products can be outer; groups always count as not outer.
     */
    private static boolean isOuter(@NotNull ProductTreeEntity productTreeEntity) {
        return productTreeEntity.isProduct() && ((Product) productTreeEntity).isOuter();
    }

    /**
     * Accepts digits only, so signs, spaces or letters exclude a value; leading zeros are fine
     * because BigInteger parses "007" as 7.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    /**
     * Updates an existing product. Missing containers and factors are restored from the stored
     * original, then price lists, removed containers and container numbers are validated, all
     * before the entity is written. After the update, codes are regenerated when asked, the
     * modifier is stamped, the updated event fires and, if the default sale price changed, a
     * separate price event carries the old price.
     */
    @Op
    public static Product updateProduct(@Arg("product") ByValue<Product> product,
                                        @Arg("overrideFastCode") boolean overrideFastCode,
                                        @Arg("overrideCode") boolean overrideCode) {
        Product productToUpdate = product.value();
        productToUpdate.setTaxCategory(productToUpdate.getTaxCategory());
        restoreContainers(product);
        final Product originalProduct = getOriginalEntity(product);
        // A product without a stored original cannot be updated and the call fails with its id.
        if (originalProduct == null) {
            throw RestoException.format("Cannot update product: not found by id: %s", product);
        }
        // Only active when test exceptions are allowed in the properties; the product name is
        // passed to the test hook.
        if (get(RestoProperties.class).isAllowTestExceptions()) {
            ExceptionTestUtil.assertNewTestException(product.value().getName());
        }

        SupplierPriceListService.checkPriceListsOnProductUpdate(productToUpdate, originalProduct);

        // Removed containers are checked before any write, so a container still referenced by a
        // blank or price list blocks the whole update.
        checkDeletedContainers(productToUpdate, originalProduct);

        validateContainerNums(productToUpdate);

        ProductHelper.restoreMissingFactors(product.value(), originalProduct);

        // The old price is read before the update so that the comparison afterwards still has the
        // previous value.
        BigDecimal defaultSalePriceOld = originalProduct.getDefaultSalePrice();

        Product p = EntityUtil.updateEntity(product);
        setProductTreeEntityCodes(p, overrideCode, overrideFastCode);
        p.setUserModified(TerminalSessionImpl.getUserSafe());
        BackEvents.fireProductUpdated(p);

        // compareTo is used so that 10.0 and 10.00 are treated as the same price and do not fire
        // the event.
        if (p.getDefaultSalePrice().compareTo(defaultSalePriceOld) != 0) {
            BackEvents.fireDefaultSalePriceChanged(p, defaultSalePriceOld);
        }

        return p;
    }

    /**
     * Updates each product without regenerating codes; a null list does nothing, and the first
     * failing product aborts the rest.
     */
    @Op
    public static void updateProducts(@Arg("products") @Nullable List<ByValue<Product>> products) {
        if (products != null) {
            for (final ByValue<Product> product : products) {
                updateProduct(product, false, false);
            }
        }
    }

    @Op
    public static void updateProductsCookingPlaceType(
            @Arg("productSet") Set<Product> productSet,
            @Arg("type") CookingPlaceType type
    ) {
        // A null or empty set is a no-op; otherwise each product gets the type, which may itself
        // be null.
        if (productSet == null || productSet.isEmpty()) {
            return;
        }
        for (Product p : productSet) {
            p.setPlaceType(type);
        }
    }

    /**
     * Moves the given products and groups under the target group. The updated events fire before
     * the parent changes. Moved groups have their visibility filter recomputed, since only root
     * groups may keep one.
     */
    @Op
    public static void moveProductsAndGroups(@Arg("products") List<Product> products,
                                             @Arg("groups") List<ProductGroup> groups,
                                             @Arg("group") ProductGroup group) {
        if (products != null) {
            for (Product p : products) {
                BackEvents.fireProductUpdated(p);
                p.setParent(group);
            }
        }

        if (groups != null) {
            for (ProductGroup g : groups) {
                BackEvents.fireProductGroupUpdated(g);

                g.setParent(group);
                updateVisibilityFilter(g, g.getVisibilityFilter());
            }
        }
    }

    /**
     * Creates a group; the created event fires before the save. Creator is set to the session user
     * and the visibility filter is recomputed from the incoming value.
     */
    @Op
    public static ProductGroup createProductGroup(@Arg("productGroup") ByValue<ProductGroup> productGroup) {
        BackEvents.fireProductGroupCreated(productGroup.value());
        ProductGroup entity = EntityUtil.saveEntity(productGroup);
        entity.setParent(entity.getParent());
        entity.setUserCreated(TerminalSessionImpl.getUserSafe());

        updateVisibilityFilter(entity, productGroup.value().getVisibilityFilter());
        return entity;
    }

    /**
     * Keeps the new filter only on a root group, and in a chain edition only when the filter
     * excludes at least one non-deleted department. Everything else clears the filter. In a chain
     * with three departments, a filter that accepts all three is cleared, while one that accepts
     * two is kept.
     */
    public static void updateVisibilityFilter(ProductGroup group, @Nullable DepartmentFilter newVisibilityFilter) {
        group.updating();
        List<Department> allNotDeletedCopy = get(EntityManager.class).getAllNotDeletedCopy(Department.class);
        if (group.getParent() == null && newVisibilityFilter != null
                && (!EditionManager.INSTANCE.current().isChain()
                || !Iterables.all(allNotDeletedCopy, newVisibilityFilter))
        ) {
            group.setVisibilityFilter(newVisibilityFilter);
        } else {
            group.setVisibilityFilter(null);
        }
        group.update();
    }

    /**
     * Updates a group; the updated event fires with the incoming value before the write, then the
     * visibility filter is recomputed for the stored entity.
     */
    @Op
    public static ProductGroup updateProductGroup(@Arg("productGroup") ByValue<ProductGroup> productGroup) {
        ProductGroup productParam = productGroup.value();
        BackEvents.fireProductGroupUpdated(productParam);
        ProductGroup group = EntityUtil.updateEntity(productGroup);
        group.setParent(group.getParent());
        updateVisibilityFilter(group, productParam.getVisibilityFilter());
        return group;
    }

    /**
     * Deletes the listed products and the listed groups together with everything below them.
     */
    @Op
    public static void deleteProductsAndGroups(@Arg("products") List<Product> products,
                                               @Arg("groups") List<ProductGroup> groups) {
        setDeleted(products, true);
        setDeletedRecursively(groups, true, true);
    }

    @Op
    public static void deleteProducts(@Arg("products") List<Product> products) {
        setDeleted(products, true);
    }

    /**
     * Iterates over a copy, so changes to the passed collection made while flags are set do not
     * break the loop.
     */
    private static void setDeleted(Collection<Product> products, boolean deletedFlag) {
        for (Product product : new ArrayList<>(products)) {
            setDeleted(product, deletedFlag);
        }
    }

    /**
     * Fires the deleted event with the flag before changing the product, then stamps the session
     * user as modifier; used for both deletion and restoration.
     */
    public static void setDeleted(Product product, boolean deletedFlag) {
        BackEvents.fireProductDeleted(product, deletedFlag);
        product.setDeleted(deletedFlag);
        product.setUserModified(TerminalSessionImpl.getUserSafe());
    }

    /**
     * Sets the flag on each group and, when recursive, on its child products and its subgroups at
     * every depth.
     */
    private static void setDeletedRecursively(Collection<ProductGroup> groups,
                                              boolean deletedFlag,
                                              boolean recursively) {
        for (ProductGroup group : new ArrayList<>(groups)) {
            // A group already in the target state is skipped together with its subtree, so a
            // deleted group inside a group being deleted keeps its own children as they are.
            if (group.isDeleted() != deletedFlag) {
                setDeleted(group, deletedFlag);
                if (recursively) {
                    setDeleted(group.getChildProducts(), deletedFlag);
                    setDeletedRecursively(group.getChildGroups(), deletedFlag, true);
                }
            }
        }
    }

    public static void setDeleted(ProductGroup group, boolean deletedFlag) {
        BackEvents.fireProductGroupDeleted(group, deletedFlag);
        group.setDeleted(deletedFlag);
        group.setUserModified(TerminalSessionImpl.getUserSafe());
    }

    /**
     * Restores products and groups; with recursively false only the listed groups themselves are
     * restored, not their contents.
     */
    @Op
    public static void undeleteProductsAndGroups(@Arg("products") List<Product> products,
                                                 @Arg("groups") List<ProductGroup> groups,
                                                 @Arg("recursively") boolean recursively) {
        setDeleted(products, false);
        setDeletedRecursively(groups, false, recursively);
    }

    @Op
    public static void setChoicesForProducts(@Arg("product") Map<Product, List<ChoiceBinding>> products) {

        for (Map.Entry<Product, List<ChoiceBinding>> entry : products.entrySet()) {
            // Replaces the whole modifier set: every current binding is removed before the new
            // list is added, so bindings missing from the list are dropped.
            entry.getKey().removeModifiers(entry.getKey().getAllModifiers());
            entry.getKey().addModifiers(entry.getValue());
        }
    }

    /**
     * Replaces each product's schema redefinitions with the given list.
     */
    @Op
    public static void setModifierSchemaRedefinitionsForProducts(@Arg("schemaRedefinitions") Map<Product, List<ChoiceBindingRedefinition>> schemaRedefinitions) {
        for (Map.Entry<Product, List<ChoiceBindingRedefinition>> entry : schemaRedefinitions.entrySet()) {
            entry.getKey().setModifierSchemaRedefinitions(entry.getValue());
        }
    }

    /**
     * Импортирует именованные сущности.
     * <p/>
     * Сначала метод получает все сущности данного класса с сервера.  После этого для
     * каждой пришедшей сущности метод проверяет, имеется ли на сервере сущность
     * с локальным идентификатором, равным локальному идентификатору пришедшей сущности.
     * <p/>
     * Если идентификатор совпал, то ставим полученной сущности идентификатор
     * найденной записи и делаем на сервере её слияние.
     * <p/>
     * Если идентификаторы не совпали, то проверяем по имени.  Если имеется
     * сущность с таким же именем, делаем аналогично предыдущему случаю.
     * Иначе записываем новую.
     * <p/>
     * Internal.
     */
    @SuppressWarnings("unchecked")
    private static <T extends LocalizableNamePersistedEntity> Map<Integer, T> importNamedEntities(List<ByValue<T>> entities,
                                                                                                  Class<T> entityClass) {
        // The result maps the local id each entity ended up with to its stored entity. When the
        // match is by name, the key is the stored entity's local id rather than the incoming one.
        // Null or empty input yields an empty immutable map.
        if (entities != null && !entities.isEmpty()) {
            final Map<Integer, T> entityById = new HashMap<>();
            final Map<String, T> entityByName = new HashMap<>();

            for (T entity : get(EntityManager.class).getAll(entityClass)) {
                entityById.put(entity.getLocalId(), entity);
                entityByName.put(entity.getName(), entity);
            }

            for (ByValue<T> e : entities) {
                T entity = e.value();
                int entityOldLocalId = entity.getLocalId();

                if (entityById.containsKey(entityOldLocalId)) {
                    T oldEntity = entityById.get(entityOldLocalId);
                    entity.setId(oldEntity.getId());

                    entity.mergeSaveOrUpdate();
                } else if (entityByName.containsKey(entity.getName())) {
                    T oldEntity = entityByName.get(entity.getName());
                    entity.setId(oldEntity.getId());
                    // The key switches to the stored entity's local id so the returned map is
                    // indexed by ids that already exist.
                    entityOldLocalId = oldEntity.getLocalId();

                    entity.mergeSaveOrUpdate();
                } else {
                    entity.mergeSaveOrUpdate();
                }

                // The stored entity is read back after mergeSaveOrUpdate so the map holds the
                // persisted instance, not the incoming copy.
                entityById.put(entityOldLocalId,
                        get(EntityManager.class).get(entityClass, entity.getId()));
            }

            return entityById;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Saves or updates a measure unit and then sets its deleted flag from the separate argument.
     */
    @Op
    public static void createOrUpdateMeasureUnit(@Arg("unit") ByValue<MeasureUnit> unit,
                                                 @Arg("deleted") boolean deleted) {
        MeasureUnit measureUnit = EntityUtil.saveOrUpdateEntity(unit);
        measureUnit.setDeleted(deleted);
    }

    /**
     * Same pattern for accounting categories; the return value is always true.
     */
    @Op
    public static Boolean createOrUpdateAccountingCategory(@Arg("category") ByValue<AccountingCategory> category,
                                                           @Arg("deleted") boolean deleted) {
        AccountingCategory accountingCategory = EntityUtil.saveOrUpdateEntity(category);
        accountingCategory.setDeleted(deleted);
        return true;
    }

    @Op
    @UsesDB
    @ApiVisibleMethod
    public static Map<PriceListItemKey, List<PriceListItem>> getPriceListItems(
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo,
            @Arg("departments") List<DepartmentEntity> departments,
            @Arg("includeItemsWithSchedules") boolean includeItemsWithSchedules) {
        return getPriceListItemsInternal(dateFrom, dateTo, departments, includeItemsWithSchedules);
    }

    /**
     * Returns price-list items for the departments whose validity overlaps the range: items that
     * start on or before dateTo and end after dateFrom. Results are grouped by item key. Null or
     * empty departments give an empty map.
     */
    private static Map<PriceListItemKey, List<PriceListItem>> getPriceListItemsInternal(Date dateFrom, Date dateTo,
                                                                                        List<DepartmentEntity> departments, boolean includeItemsWithSchedules) {
        Map<PriceListItemKey, List<PriceListItem>> items = new HashMap<>();

        if (departments == null || departments.isEmpty()) {
            return items;
        }
        ComparableProperty<Date> dateFromProperty = TimeTableItem.getDateFromProperty(PriceListItem.class);

        // The department list is passed to the query in parts through PropertyUtil.split1 and the
        // results are combined; items are ordered by their start date property.
        Collection<PriceListItem> priceListItems = PropertyUtil.split1(departments, departmentsPart ->
                HibernateUtil.fetchAll(PriceListItem.class,
                        HibernateUtil.and(dateFromProperty.lessOrEquals(dateTo), PriceListItem.DATE_TO.greaterThan(dateFrom),
                                PriceListItem.DEPARTMENT.isIn(departmentsPart)),
                        dateFromProperty, true));

        // Scheduled items are removed unless includeItemsWithSchedules is set, and every kept item
        // is copied without deleted categories.
        priceListItems = excludeDeletedCategories(priceListItems, includeItemsWithSchedules);
        for (PriceListItem item : priceListItems) {
            PriceListItemKey priceListItemKey = item.getKey();
            List<PriceListItem> listItems = items.get(priceListItemKey);
            if (listItems == null) {
                listItems = new ArrayList<>();
                items.put(priceListItemKey, listItems);
            }
            listItems.add(item);
        }
        return items;
    }

    /**
     * Получить топ ингредиентов для списка продуктов.
     * Находим ингредиенты, доля которых по весу в технологической карте не меньше 12%
     *
     * @param dishes   список продуктов, для которых нужно получить топ ингредиентов
     * @param dateFrom дата, на которую ищутся технологические карты для продуктов
     * @param dateTo   дата, по которой выбирается технологическая карта, если их несколько
     */
    @Op
    @UsesDB
    public static Set<Product> getTopIngredients(@Arg("dishes") @NotNull Set<Product> dishes,
                                                 @Arg("dateFrom") Date dateFrom,
                                                 @Arg("dateTo") Date dateTo) {
        return getTopIngredientsInternal(dishes, dateFrom, dateTo);
    }

    /**
     * Получить топ ингредиентов для списка продуктов с информацией об остатках.
     * Находим ингредиенты, доля которых по весу в технологической карте не меньше 12%,
     * и остатки на складе которых меньше минимального уровня
     *
     * @param dishes   список продуктов, для которых нужно получить топ ингредиентов
     * @param dateFrom дата, на которую ищутся технологические карты для продуктов
     * @param dateTo   дата, по которой выбирается технологическая карта, если их несколько;
     *                 на конец этого дня считаются остатки
     * @return коллекция DTO с продуктом, складом, текущим остатком и минимальным уровнем на этом складе
     */
    @IgnoreUsageCheck("Used in iikoExpert")
    @Op
    @UsesDB
    public static Collection<TopIngredientDto> getTopIngredientsWithLevels(@Arg("dishes") @NotNull Set<Product> dishes,
                                                                           @Arg("dateFrom") Date dateFrom,
                                                                           @Arg("dateTo") Date dateTo) {
        // Top ingredients are computed first; then only those below their store minimum on some
        // store are returned.
        Set<Product> topIngredients = getTopIngredientsInternal(dishes, dateFrom, dateTo);

        // находим остатки
        Date balanceDate = DateUtils.toEndOfTheDay(dateTo);
        // Balances are taken at the end of dateTo for all stores, limited to the top ingredients.
        StoresProductsBalance balance = StoreService.getStoresProductsBalanceForStoresProducts(balanceDate, null, topIngredients);
        List<TopIngredientDto> result = Lists.newArrayList();
        for( Store store : balance.getStores() ) {
            StoreBalance storeBalance = Objects.requireNonNull(balance.getBalance(store));
            for( Product ingredient : topIngredients ) {
                // Ingredients without a minimum level for a store are skipped for that store.
                BigDecimal minimumLevel = ingredient.getMinimalStoreBalanceLevelForStore(store);
                if( minimumLevel == null ) {
                    continue;
                }
                BigDecimal currentLevel = storeBalance.getAmount(ingredient);

                // A level exactly at the minimum is not reported; with minimum 5, a balance of 4.9
                // yields a DTO and 5 does not.
                if( currentLevel.compareTo(minimumLevel) < 0 ) {
                    result.add(new TopIngredientDto(ingredient, store, currentLevel, minimumLevel));
                }
            }
        }

        return result;
    }

    /**
     * Collects ingredients whose weight share in a dish's chosen assembly chart is at least 12%,
     * looking inside nested composite ingredients through recursion on those ingredients.
     */
    private static Set<Product> getTopIngredientsInternal(@NotNull Set<Product> dishes, Date dateFrom, Date dateTo) {
        final BigDecimal preferredAmountPercent = BigDecimal.valueOf(0.12);
        Map<Product, Collection<AssemblyChart>> assemblyCharts =
                ProductsAssemblyChartService.getAllAssemblyChartsForProducts(dateFrom, new ArrayList<>(dishes));

        Set<Product> topIngredients = new HashSet<>();
        Set<Product> ingredientsWithAc = new HashSet<>();

        assemblyCharts.forEach((product, productAssemblyCharts) -> {
            // A single chart is used regardless of dates. With several, only those valid on dateTo
            // are kept and the one ending latest wins; when none is valid the dish is skipped.
            AssemblyChart mainChart = productAssemblyCharts.size() == 1
                    ? productAssemblyCharts.iterator().next()
                    : productAssemblyCharts.stream()
                    // отбор по дате
                    .filter(chart -> dateTo.compareTo(chart.getDateTo()) <= 0 && dateTo.compareTo(chart.getDateFrom()) >= 0)
                    // по дате окончания (самое позднее окончание действия)
                    .sorted((chart1, chart2) -> chart2.getDateTo().compareTo(chart1.getDateTo()))
                    .findFirst().orElse(null);

            if (mainChart == null) {
                return;
            }

            // группируем элементы по размеру, элементы без размера попадают в отдельную группу
            ProductSize noSize = new ProductSize();
            // Items are grouped by size, so each size's shares add up to 100% on their own; items
            // without a size fall into a group keyed by a fresh ProductSize placeholder.
            Map<ProductSize, List<AssemblyChartItem>> groupedItems =
                    mainChart.getItems().stream().collect(Collectors.groupingBy(
                            item -> item.getProductSizeSpecification() == null ? noSize : item.getProductSizeSpecification()));

            groupedItems.forEach((productSize, items) -> {
                // The total is the sum of the group's item weights; shares are computed against
                // it.
                BigDecimal totalAmount = items.stream()
                        .map(AbstractProductChartItem::getAmountInWeight)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                items.forEach(item -> {
                    // Ingredients that may have assembly charts are not scored here but queued for
                    // the recursive pass, so their own ingredients are scored instead.
                    if (item.getProduct().mayHaveAssemblyCharts()) {
                        ingredientsWithAc.add(item.getProduct());
                    } else {
                        // The share is item weight divided by total weight: for items of 300, 500,
                        // 150 and 50 g (total 1000) the shares are 0.30, 0.50, 0.15 and 0.05, so
                        // the first three pass and the last does not. A zero total gives 0 for
                        // every item.
                        BigDecimal amountPercent = DecimalUtils.areEqual(totalAmount, BigDecimal.ZERO) ?
                                BigDecimal.ZERO : DecimalUtils.DEFAULT_DECIMAL_STRATEGY
                                .divide(item.getAmountInWeight(), totalAmount);

                        if (amountPercent.compareTo(preferredAmountPercent) >= 0) {
                            topIngredients.add(item.getProduct());
                        }
                    }
                });
            });
        });

        // The recursion repeats the whole procedure for composite ingredients and adds their top
        // ingredients to the result.
        if (!ingredientsWithAc.isEmpty()) {
            Set<Product> ingredients = getTopIngredientsInternal(ingredientsWithAc, dateFrom, dateTo);
            topIngredients.addAll(ingredients);
        }

        return topIngredients;
    }

    /**
     * Collects, for one department on a date, the non-scheduled price-list items of base sizes
     * only: items without a size or with their scale's default size. Keyed by product; a later
     * entry for the same product overwrites an earlier one.
     */
    @UsesDB
    @Deprecated
    public static Map<Product, PriceListItem> getPriceListItemsByDepartmentBase(@Arg("date") Date date, @Arg("department") final DepartmentEntity department) {
        final Map<Product, PriceListItem> result = new HashMap<>();

        PriceListTable
                .getInstance()
                .processAllByDate(date, pairPriceListItemMap -> {
                    for (Map.Entry<PriceListItemKey, PriceListItem> entry : pairPriceListItemMap.entrySet())
                        if (entry.getKey().getDepartment().equals(department))
                            // не для расписания и только для базового размера
                            if (!entry.getValue().isScheduled() &&
                                    (entry.getKey().getProductSize() == null ||
                                            Objects.equals(entry.getKey().getProductSize().getProductScale().getDefaultProductSize(), entry.getKey().getProductSize())
                                    )) {
                                result.put(entry.getKey().getProduct(), entry.getValue());
                            }
                });
        return result;
    }

    /**
     * @return map - key - product size key(contains productsize.id or null if product isnt scalable),
     * value - pricelistitem without schedule
     */
    @Op
    @UsesDB
    public static Map<ProductSizeKey, PriceListItem> getPriceListItemsByDepartment(@Arg("date") Date date,
                                                                                   @Arg("department") final DepartmentEntity department) {

        // Like the previous method, but keyed by product size key, so every size keeps its own
        // item; only scheduled items are skipped.
        final Map<ProductSizeKey, PriceListItem> result = new HashMap<>();
        PriceListTable
                .getInstance()
                .processAllByDate(date, pairPriceListItemMap -> {
                    for (Map.Entry<PriceListItemKey, PriceListItem> entry : pairPriceListItemMap.entrySet()) {
                        if (entry.getKey().getDepartment().equals(department)) {
                            // пропускаем ценовые списки для расписаний
                            if (!entry.getValue().isScheduled()) {
                                result.put(entry.getKey().getProductSizeKey(), entry.getValue());
                            }
                        }
                    }
                });

        return result;
    }

    /**
     * Collects items effective on the date for one department, optionally only products visible
     * there, and turns them into one DTO per menu-change document with deleted categories
     * stripped.
     */
    protected static List<PriceListDto> getPriceList(Date date,
                                                     final DepartmentEntity department,
                                                     @Nullable final Set<Guid> schedules,
                                                     final boolean includeNonVisibleProductsForDepartment
    ) {
        final List<PriceListItem> data = Lists.newArrayList();
        get(PriceListItemDao.class).processAllByDate(date,
                itemsByKey -> itemsByKey.values().forEach(priceListItem -> {

                    if (Objects.equals(priceListItem.getDepartment(), department) &&
                            (includeNonVisibleProductsForDepartment || priceListItem.getProduct().isVisibleFor(department))) {
                        data.add(priceListItem);
                    }
                }));
        return ProductsService.convertToPriceListDtos(data, schedules, false);
    }

    /**
     * Groups price-list items into one PriceListDto per source document, keeping the order in
     * which documents are first met. schedules null accepts every item; Guid.EMPTY in the set
     * accepts items without a schedule; any other id accepts items of that schedule.
     */
    @NotNull
    public static List<PriceListDto> convertToPriceListDtos(@NotNull Collection<PriceListItem> items,
                                                            @Nullable final Set<Guid> schedules,
                                                            final boolean includeDeletedCategories) {
        DocumentsDao dao = get(DocumentsDao.class);

        // Documents are loaded once per id and cached for the rest of the loop.
        final Map<Guid, TreeMenuChangeDocument> documents = Maps.newLinkedHashMap();

        // id документа -> PriceListDto
        final Map<Guid, PriceListDto> prices = Maps.newLinkedHashMap();
        for (PriceListItem item : items) {
            // Unless deleted categories are requested, each item is replaced by a copy without
            // them before it is put into a DTO.
            PriceListItem listItem = includeDeletedCategories ? item : item.copyWithoutDeletedCategories();
            Guid documentId = listItem.getDocumentId();
            PriceListDto priceListDto = prices.get(documentId);
            if (priceListDto == null) {
                PeriodScheduleInfo schedule = listItem.getSchedule();
                // The schedule test runs only when the document's DTO is first created; later
                // items of that document are added without being checked, which relies on items of
                // one document sharing its schedule.
                if (schedules == null || (schedule == null && schedules.contains(Guid.EMPTY))
                        || (schedule != null && schedules.contains(schedule.getId()))) {
                    TreeMenuChangeDocument document = documents.computeIfAbsent(listItem.getDocumentId(),
                            id -> dao.getDocument(TreeMenuChangeDocument.class, id));
                    // An item whose document cannot be loaded aborts the conversion with a message
                    // naming the document and item.
                    Objects.requireNonNull(document, String.format("Document not found: %s for item %s", listItem.getDocumentId(), listItem));
                    priceListDto = new PriceListDto(document);
                    prices.put(documentId, priceListDto);
                }
            }
            // A document whose first item failed the schedule test has no DTO, so all of its items
            // are skipped.
            if (priceListDto == null) {
                // значит не совпало расписание
                continue;
            }
            priceListDto.getItems().put(new PriceListItemKeyDto(listItem.getKey()), new PriceListItemDto(listItem));
        }
        return Lists.newArrayList(prices.values());
    }

    /**
     * Widens the dates to business-day bounds before reading prices by period with the given
     * detalization for one department.
     */
    @Op
    @UsesDB
    public static Map<Date, Set<PriceListItem>> getSalePricesByPeriod(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
                                                                      @Arg("detalization") DateDetalization detalization, @Arg("department") DepartmentEntity department) {
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);

        return PriceListTable.getInstance().getProductsPriceByPeriod(dateCriteria.getFrom(), dateCriteria.getTo(), detalization, department);
    }

    /**
     * Internal. Снимает модификаторы с продажи через документ изменения меню.
     */
    @Op
    public static void setModificatorsUnSaleableByChangeDocuments() {
        // Modifier items are first removed from recent processed menu-change documents, then one
        // new document takes every modifier out of the menu in the departments that still include
        // it.
        removeModifiersFromMenuChangeDocuments();

        DocumentNumberManager manager = get(DocumentNumberManager.class);
        // Exactly one new number of the menu-change type is reserved, and it is used for the
        // single new document.
        List<String> newNumber = manager.generateNew(DocumentType.MENU_CHANGE, 1);

        Date now = new Date();
        TreeMenuChangeDocument doc = new TreeMenuChangeDocument(newNumber.get(0), now);
        int itemsNum = 0;
        EntityManager em = get(EntityManager.class);

        for (Product product : em.getAllNotDeletedCopy(Product.class)) {

            if (product.getType() == ProductType.MODIFIER) {
                // Each modifier is no longer included in the menu by default, whether or not an
                // item is added for it below.
                product.setDefaultIncludedInMenu(false);

                // Only non-deleted departments that currently include the modifier get an
                // exclusion item.
                Set<DepartmentEntity> departments = em.getAllNotDeletedCopy(Department.class)
                        .stream()
                        .filter(product::isIncludedInMenu)
                        .collect(Collectors.toSet());

                // Items are numbered from 0 in the order they are added; an item with including
                // false takes the product out of the menu for its departments.
                if (!departments.isEmpty()) {
                    TreeMenuChangeDocumentItem item = new TreeMenuChangeDocumentItem(doc, itemsNum, departments, product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE);
                    item.setIncluding(false);
                    doc.addItem(item);
                    itemsNum++;
                }
            }
        }
        // The document is saved and processed only when it has at least one item, so no empty
        // document is created.
        if (itemsNum > 0) {
            doc.saveAndProcess(null, now);
        }
    }

    /**
     * Strips modifier items from processed menu-change documents dated from one day before now
     * onward, and reprocesses each changed document with its own modifier user and incoming date.
     */
    private static void removeModifiersFromMenuChangeDocuments() {
        DocumentsDao documentsDao = get(DocumentsDao.class);
        Collection<TreeMenuChangeDocument> documents = documentsDao.getDocumentsCopy(TreeMenuChangeDocument.class,
                IntervalCriteria.greaterOrEqualsThan(new DateTime(new Date()).plusDays(-1).toDate()));

        for (TreeMenuChangeDocument document : documents) {
            // Unprocessed documents are left unchanged.
            if (document.getStatus() != DocumentStatus.PROCESSED) {
                continue;
            }
            boolean changed = false;
            // Items are iterated over a copy because removeItem changes the document's own item
            // list.
            for (TreeMenuChangeDocumentItem item : Lists.newArrayList(document.getItems())) {
                if (item.getProduct().getType() == ProductType.MODIFIER) {
                    document.removeItem(item);
                    changed = true;
                }
            }
            if (changed) {
                document.saveAndProcess(document.getUserModified(), document.getDateIncoming());
            }
        }
    }

    // Функция предназначена для установки атрибутов дочерним продуктам и группам заданной группы (на всех уровнях).

    @Op()
    public static void fillProductGroupChildrenRecursive(@Arg("group") ProductGroup group,
                                                        @Arg("dataFillInfos") Set<ProductGroupChildrenFillInfo> dataFillInfos,
                                                        @Arg("replaceValues") boolean replaceValues) {
        // обход дерева по уровням
        Set<ProductTreeEntity> childrenSet = new HashSet<>();
        Set<ProductGroup> currentLevelGroups = new HashSet<>();
        currentLevelGroups.add(group);
        Set<ProductGroup> nextLevelGroups = new HashSet<>();
        // Walks the subtree level by level, adding every product and group below the given group
        // at any depth to childrenSet; the group itself is not included. The walk stops when a
        // level has no subgroups.
        while (!currentLevelGroups.isEmpty()) {
            for (ProductGroup currentLevelGroup : currentLevelGroups) {
                childrenSet.addAll(currentLevelGroup.getChildProducts());
                Collection<ProductGroup> subGroups = currentLevelGroup.getChildGroups();
                childrenSet.addAll(subGroups);

                nextLevelGroups.addAll(subGroups);
            }
            // The next level replaces the current one, and the buffer is cleared for reuse in the
            // following round.
            currentLevelGroups.clear();
            currentLevelGroups.addAll(nextLevelGroups);
            nextLevelGroups.clear();
        }

        // Each descendant receives every requested attribute from the root group. The running
        // modified flag is passed along so that an entity opened for field updates by one
        // attribute is not opened again by the next.
        for (ProductTreeEntity productTreeEntity : childrenSet) {
            boolean modified = false;
            for (ProductGroupChildrenFillInfo dataFillInfo : dataFillInfos) {
                modified |= copyValue(group, productTreeEntity, dataFillInfo, replaceValues, modified);
            }
            // update() is called once per entity and only when at least one attribute started an
            // update on it.
            if (modified) {
                productTreeEntity.update();
            }
        }
    }

    /**
     * Copies one attribute from src to dest and reports whether this call opened dest for
     * updating. Null entities change nothing.
     */
    private static boolean copyValue(ProductTreeEntity src, ProductTreeEntity dest, ProductGroupChildrenFillInfo dataFillInfo,
                                     boolean replaceValues, boolean inUpdating) {
        boolean modified = false;
        if (src == null || dest == null) {
            return modified;
        }
        Object srcValue = dataFillInfo.getValue(src);
        Object destValue = dataFillInfo.getValue(dest);

        // Without replaceValues only empty destination attributes are filled; with it, any
        // differing value is overwritten. Equal values are never rewritten.
        if (replaceValues || destValue == null) {
            if (destValue == null || !destValue.equals(srcValue)) {
                // Field-based attributes need the entity in updating state before the value is
                // written; the first such attribute opens it and returns true so the caller calls
                // update() later.
                if (dataFillInfo.isFillByField() && !inUpdating) {
                    dest.updating();
                    modified = true;
                } else if (dataFillInfo.isFillBySetter() && inUpdating) {
                    dest.update();
                    modified = false;
                }
                dataFillInfo.setValue(dest, srcValue);
            }
        }
        return modified;
    }

    /**
     * Estimates stock that has expired by the start of the given day, per store and product, for
     * products with an expiration duration. The balance at the start of the day is spread over
     * recent incoming invoices: each matching invoice amount is taken off the balance and, if that
     * delivery's expiry falls before the day, counted as expired. Whatever balance the invoices do
     * not explain is returned too, added to the expired amounts.
     */
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static Map<StoreProductPair, BigDecimal> getExpiredProducts(@Arg("date") @NotNull Date date,
                                                                       @Arg("stores") @Nullable Set<Store> stores,
                                                                       @Arg("products") @Nullable Set<Product> products) {
        DateTime dateTime = new DateTime(date).withTimeAtStartOfDay();
        StoresProductsBalance storesProductsBalance =
                StoreService.getStoresProductsBalanceForStoresProducts(dateTime.toDate(), stores, products);

        // Only positive balances of products that have an expiration duration are considered,
        // optionally limited to the given products.
        long maxExpirationDuration = 0L;
        Map<StoreProductPair, BigDecimal> productPositiveBalances = new HashMap<>();
        Map<StoreProductPair, BigDecimal> expiredProducts = new HashMap<>();

        for (Store store : storesProductsBalance.getStores()) {
            StoreBalance storeBalance = Objects.requireNonNull(storesProductsBalance.getBalance(store));

            for (Map.Entry<Product, BigDecimal> productAmountEntry : storeBalance.getAmounts().entrySet()) {
                Product product = productAmountEntry.getKey();
                BigDecimal amount = productAmountEntry.getValue();

                if ((products != null && !products.contains(product)) || product.getExpirationDate() == null || amount.signum() <= 0)
                    continue;

                StoreProductPair storeProductPair = new StoreProductPair(store, product);

                productPositiveBalances.put(storeProductPair, amount);
                // The longest duration among these products sets how far back invoices are read,
                // so one query covers every product.
                maxExpirationDuration = Math.max(maxExpirationDuration, product.getExpirationDate());
            }
        }

        // The duration is a millisecond count, as Joda's minus(long) takes; the window runs from
        // the start of the day minus the longest duration up to the start of the day.
        DateInterval dateInterval = new DateInterval(new Interval(dateTime.minus(maxExpirationDuration), dateTime));
        Collection<IncomingInvoice> incomingInvoices = HibernateUtil.fetchAll(IncomingInvoice.class,
                IncomingInvoice.DATE_INCOMING.betweenIncludingLower(dateInterval.getDateFrom(), dateInterval.getDateTo()), IncomingInvoice.DATE_INCOMING, false);

        for (IncomingInvoice incomingInvoice : incomingInvoices) {
            Date invoiceDate = DateUtils.truncateToDay(incomingInvoice.getDateIncoming());

            // Only processed invoices whose day is later than the window's start day are used.
            if (incomingInvoice.getStatus() == DocumentStatus.PROCESSED &&
                    invoiceDate.compareTo(Objects.requireNonNull(dateInterval.getDateFrom())) > 0) {
                for (IncomingInvoiceItem invoiceItem : incomingInvoice.getItems()) {
                    Product product = invoiceItem.getProduct();
                    Store store = invoiceItem.getStore();

                    if ((products != null && !products.contains(product)) || (stores != null && !stores.contains(store)))
                        continue;

                    final StoreProductPair storeProductPair = new StoreProductPair(store, product);

                    // Invoice lines for pairs whose balance was not positive, or whose remaining
                    // balance was already used up, are ignored.
                    if (productPositiveBalances.containsKey(storeProductPair)) {
                        BigDecimal incomingAmount = invoiceItem.getAmount();
                        // The remaining balance shrinks by each delivery and the pair is dropped
                        // once it reaches zero or less, so lines met after that are not counted.
                        // The order of the fetched invoices therefore affects the result.
                        BigDecimal beforeIncomeAmount = productPositiveBalances.get(storeProductPair)
                                .subtract(incomingAmount);
                        if (beforeIncomeAmount.signum() <= 0)
                            productPositiveBalances.remove(storeProductPair);
                        else
                            productPositiveBalances.put(storeProductPair, beforeIncomeAmount);

                        Long productExpirationDuration = product.getExpirationDate();
                        if (productExpirationDuration != null) {
                            // Expiry is the invoice day plus the product's duration; it counts as
                            // expired only when it falls before the start of the requested day.
                            DateTime expireDate = new DateTime(invoiceDate).plus(productExpirationDuration);

                            if (expireDate.toDate().compareTo(dateInterval.getDateTo()) < 0) {
                                BigDecimal amount = DecimalUtils.guardNulls(expiredProducts.get(storeProductPair));
                                expiredProducts.put(storeProductPair, amount.add(incomingAmount));
                            }
                        }
                    }
                }
            }
        }

        // Worked example: balance 10, deliveries of 4 (fresh) and 3 (expired) in the window leave
        // 10 - 4 - 3 = 3 unexplained, so the result for the pair is 3 + 3 = 6.
        for (Map.Entry<StoreProductPair, BigDecimal> pair : expiredProducts.entrySet()) {
            StoreProductPair storeProductPair = pair.getKey();
            BigDecimal amount = DecimalUtils.guardNulls(productPositiveBalances.get(storeProductPair));
            productPositiveBalances.put(storeProductPair, amount.add(pair.getValue()));
        }

        // Pairs whose balance was fully explained by fresh deliveries are absent from the result.
        return productPositiveBalances;
    }

    /**
     * Saves a source nature; a deleted incoming value is marked deleted on the stored entity,
     * otherwise the stored flag is cleared.
     */
    @Op
    public static void addOrUpdateSourceNature(@Arg("sourceNature") ByValue<SourceNature> sourceNature) {
        SourceNature entity = EntityUtil.saveOrUpdateEntity(sourceNature);
        if (sourceNature.value().isDeleted()) {
            entity.markDeleted();
        } else {
            entity.setDeleted(sourceNature.value().isDeleted());
        }
    }

    /**
     * Возвращает цены для сайзов выбранных продуктов (ВсеЦеныПоВсемСайзам)
     */
    public static Map<ProductSizeKey, Map<DepartmentEntity, PriceListItem>> getPriceListItemsForProducts(
            @NotNull Date date,
            @NotNull Collection<DepartmentEntity> departments,
            @NotNull Set<Product> products,
            @Nullable PeriodScheduleInfo schedule
    ) {
        // Returns prices on a date for every size of the given products in the given departments,
        // keyed first by size key and then by department. Only items with the same schedule id as
        // the argument are kept, or items without a schedule when the argument is null.
        Map<PriceListItemKey, PriceListItem> allPriceLists =
                get(PriceListTable.class).getPriceListItemsBy(date, departments, products, false);

        Map<ProductSizeKey, Map<DepartmentEntity, PriceListItem>> result = Maps.newHashMap();
        for (Map.Entry<PriceListItemKey, PriceListItem> entry : allPriceLists.entrySet()) {
            PriceListItem priceListItem = entry.getValue();
            PeriodScheduleInfo docSchedule = priceListItem.getSchedule();
            if (docSchedule == null && schedule == null ||
                    (docSchedule != null && schedule != null && docSchedule.getId().equals(schedule.getId()))) {
                // A later item for the same size and department replaces an earlier one.
                result.computeIfAbsent(priceListItem.getProductSizeKey(), k -> new HashMap<>())
                        .put(priceListItem.getDepartment(), priceListItem);
            }
        }
        return result;
    }

    /**
     * Drops scheduled items unless they are requested and copies every kept item without deleted
     * categories.
     */
    private static List<PriceListItem> excludeDeletedCategories(Collection<PriceListItem> priceListItems, boolean includeItemsWithSchedules) {
        List<PriceListItem> result = new ArrayList<>(priceListItems.size());
        for (PriceListItem item : priceListItems) {
            if (!includeItemsWithSchedules && item.isScheduled()) {
                continue;
            }
            result.add(item.copyWithoutDeletedCategories());
        }
        return result;
    }

    /**
     * Saves a custom category list and its values and ties every value to the saved list.
     */
    @Op
    @IgnoreUsageCheck("RMS-22966")
    public static void saveCustomProductCategories(@Arg("categoryList") ByValue<CustomCategoryList> categoryList,
                                                   @Arg("categoryValues") Collection<ByValue<CustomCategoryValue>> categoryValues) {
        CustomCategoryList savedCategoryList = EntityUtil.saveOrUpdateEntity(categoryList);
        savedCategoryList.setDeleted(categoryList.value().isDeleted());
        savedCategoryList.update();
        for (ByValue<CustomCategoryValue> categoryValue : categoryValues) {
            CustomCategoryValue saved = EntityUtil.saveOrUpdateEntity(categoryValue);
            CustomCategoryList valueOwner = saved.getCategoryList();
            // Values already owned by the list pass, unowned values are attached to it, and a
            // value owned by a different list throws before its flag is written; values saved
            // earlier in the loop stay saved.
            if (valueOwner != savedCategoryList) {
                if (valueOwner != null) {
                    throw RestoException.format("Attempt to change category value owner list was blocked");
                }
                saved.setCategoryList(savedCategoryList);
            }
            saved.setDeleted(categoryValue.value().isDeleted());
            saved.update();
        }
    }

    /**
     * Reads the interval from the properties without a transaction, without waiting for a flush
     * and without sending entity updates.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static int getNomenclatureUpdateInterval() {
        return get(RestoProperties.class).getNomenclatureUpdateInterval();
    }

    /**
     * Пересчитывает значение пищевой ценности продукта в определенном отделе, размере продукта
     * и всех его составных продуктов рекурсивно.
     *
     * @param product      продукт, для которого пересчитывается пищевая ценность
     * @param department   отдел
     * @param cookingType  новое значение cooking type
     * @param productSize  размер продукта
     */
    @Op
    public static void updateFoodValueForProductByCookingType(@Arg("product") @NotNull Product product,
                                                              @Arg("cookingType") @Nullable CookingType cookingType,
                                                              @Arg("department") @Nullable DepartmentEntity department,
                                                              @Arg("productSize") @Nullable ProductSize productSize) {
        // The new cooking type and the auto-calculation flag are set first, because the
        // recalculation returns early for products whose nutrition values are not auto-calculated.
        product.setCookingType(cookingType);
        product.setNutritionValueAutoCalculated(true);

        // Ingredients are recalculated recursively before this product; department and size
        // restrict which values are replaced.
        updateNutritionValueRecursiveIfNeeded(product, department, productSize, RECALC_INGREDIENTS);
    }

    /**
     * Пересчитывает значение пищевой ценности продуктов с заданной стратегией пересчета.
     */
    public static void updateFoodValueForProductCollection(@NotNull List<Product> products, NutritionValueRecalcStrategy recalcStrategy) {
        // Each product is switched to auto-calculation and recalculated in full, without
        // department or size filters.
        products.forEach(product -> {
            product.setNutritionValueAutoCalculated(true);

            updateNutritionValueRecursiveIfNeeded(product, null, null, recalcStrategy);
        });
    }

    /**
     * Пересчитывает значение пищевой ценности продуктов.
     */
    @Op
    public static void updateFoodValueForProductCollection(@Arg("products") @NotNull List<Product> products) {
        // Uses the ingredient-first strategy, so nested composite products are recalculated before
        // the products that contain them.
        ProductsService.updateFoodValueForProductCollection(products, RECALC_INGREDIENTS);
    }

    /**
     * Функция рекурсивно рассчитывает пищевую ценность для всех вложенных составных продуктов
     * и записывает в свойство nutritionValue текущего продукта.
     * <p>
     * Также пересчитывает все зависимые продукты, в случае, если передана стратегия RECALC_USAGES: то есть
     * продукты, в которых указанный используется в составе.
     *
     * @param product     продукт, вероятно имеющий технологические карты, на основе которых можно рассчитать пищевую ценность
     */
    public static void updateNutritionValueRecursiveIfNeeded(@NotNull Product product,
                                                             @Nullable DepartmentEntity department,
                                                             @Nullable ProductSize productSize,
                                                             @NotNull NutritionValueRecalcStrategy recalcStrategy) {
        //только для составных продуктов
        if (!product.mayHaveAssemblyCharts()) {
            // Products that cannot have assembly charts, products with manual values and products
            // without a chart valid on the operation date are left unchanged.
            return;
        }

        if (!product.isNutritionValueAutoCalculated()) {
            return;
        }

        Date currentDate = TerminalSessionImpl.getOpDate();
        // The chart is looked up for the operation date only, both as start and end of the range.
        Collection<AssemblyChart> assemblyChartCollection = AssemblyChartTable.getInstance().getAllByIntersection(product, currentDate, currentDate);
        if (CollectionUtils.isEmpty(assemblyChartCollection)) {
            return;
        }

        // берем первую технологическую карту
        AssemblyChart chart = assemblyChartCollection.iterator().next();

        // When the chart lists items per size (SPECIFIC) each item's own size is used and no size
        // factor is applied; otherwise each item is spread over all active sizes and scaled by the
        // size factor.
        boolean hasScaleAndAssemblyChartItems = product.getProductScaleActive() != null &&
                chart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.SPECIFIC;

        // Only active sizes of the product's active scale are used.
        List<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product)
                .stream()
                .filter(ps -> Objects.equals(ps.getProductScale(), product.getProductScaleActive()))
                .collect(Collectors.toList());

        // Cooking-type эфективного (составного) продукта.
        CookingType cookingType = product.getCookingType();

        // Все отделы, которые могут использовать технологические карты.
        Set<DepartmentEntity> allDepartments = getAllDepartmentsWithAssemblyCharts();

        // Сумма пищевой ценности всех элементов технологической карты.
        // Ключ - отдел и размер продукта, значение - сумма пищевой ценности.
        Map<Pair<DepartmentEntity, ProductSize>, NutritionValue> nutritionValueSums = new HashMap<>();

        // Сумма весов для каждого размера и отдела
        Map<Pair<DepartmentEntity, ProductSize>, BigDecimal> weightSums = new HashMap<>();

        // Группируем элементы технологической карты по продуктам.
        Map<Product, List<AssemblyChartItem>> itemsByProduct =
                chart.getItems().stream().collect(Collectors.groupingBy(AbstractProductChartItem::getProduct));

        // Sums nutrients and weights for each (department, size) key over all chart items, grouped
        // by ingredient product.
        itemsByProduct.forEach((itemProduct, assemblyChartItems) -> {
            // With RECALC_INGREDIENTS each ingredient is recalculated first, so its values are
            // current before they are used here.
            if (recalcStrategy == RECALC_INGREDIENTS) {
                // рекурсивный пересчет для составного продукта
                updateNutritionValueRecursiveIfNeeded(itemProduct, null, null, RECALC_INGREDIENTS);
            }

            // Losses depend on the composite product's cooking type and the ingredient's cooking
            // product type; with no cooking type there are none.
            ProductCookingExpenses expenses = getProductCookingExpenses(cookingType, itemProduct.getProductTypeForCooking());
            List<NutritionValue> itemNutritionValues = itemProduct.getNutritionValues();

            // Ingredients without nutrition values add neither nutrients nor weight.
            if (itemNutritionValues.isEmpty()) {
                return;
            }

            // Обработка продуктов в технологической карте
            assemblyChartItems.forEach(item -> {
                // Если указан недефолтный тип приготовления, используется средний выход,
                // иначе - выход элемента.
                BigDecimal amountOut = cookingType == null || cookingType.isDef() ? item.getAmountOut() : item.getAmountMiddle();

                // Amounts are in units of 100 g: an output of 0.25 with unit weight 1 gives 0.25 ×
                // 1 × 10 = 2.5 units, so nutrients given per 100 g are multiplied by 2.5.
                BigDecimal amount = MATH_AMOUNT_STRATEGY.multiply(MATH_AMOUNT_STRATEGY.multiply(amountOut, itemProduct.getUnitWeight()), BigDecimal.TEN); // пересчитали в единицы по 100 г

                List<DepartmentEntity> departmentsToAdd = new ArrayList<>();

                // An item without a store specification counts for the null key, meaning all
                // departments.
                if (item.getStoreSpecification() == null) {
                    departmentsToAdd.add(null);
                } else {
                    SetPredicate<DepartmentEntity> predicate = item.getStoreSpecification().getPredicate();

                    // An inverse set means every department except the listed ones, plus the null
                    // key; a plain set means exactly the listed departments.
                    if (predicate.isInverse()) {
                        departmentsToAdd.addAll(allDepartments);
                        departmentsToAdd.removeAll(predicate.getSet());
                        departmentsToAdd.add(null);
                    } else {
                        departmentsToAdd.addAll(predicate.getSet());
                    }
                }

                List<ProductSize> productSizesToAdd = new ArrayList<>();
                // With an active scale and a chart that is not per size, the item counts for every
                // active size; otherwise only for its own size, which may be null.
                if (!hasScaleAndAssemblyChartItems && product.getProductScaleActive() != null) {
                    // алгоритм по умолчанию для технологической карты с размерностью
                    productSizesToAdd.addAll(activeProductSizes);
                } else {
                    productSizesToAdd.add(item.getProductSizeSpecification());
                }

                departmentsToAdd.forEach(departmentEntity -> {
                    productSizesToAdd.forEach(itemProductSize -> {
                        // сохраняем пищевую ценность для каждого сайза
                        NutritionValue nutritionValue = ProductHelper.tryFindNutritionValue(itemProduct, departmentEntity, itemProductSize);

                        // Keys for which the ingredient has no matching nutrition value are
                        // skipped and get no weight either.
                        if (nutritionValue != null) {
                            BigDecimal currentAmount = amount;
                            // если технологическая карта не задана отдельно по размерам, пересчитаем текущий вес с помощью фактора
                            if (!hasScaleAndAssemblyChartItems) {
                                // The size factor scales the item weight for the current size, for
                                // example doubling it for a size with factor 2.
                                BigDecimal factor = ProductHelper.getProductSizeFactor(
                                        product, itemProductSize, amount, String.format("while processing:%n%s", product));
                                currentAmount = amount.multiply(factor);
                            }

                            BigDecimal energyAmount = calculateFoodValueAmount(currentAmount, nutritionValue.getEnergyAmount());
                            BigDecimal fiberAmount = calculateFoodValueAmount(currentAmount, nutritionValue.getFiberAmount());
                            BigDecimal fatAmount = calculateFoodValueAmount(currentAmount, nutritionValue.getFatAmount());
                            BigDecimal carbohydrateAmount = calculateFoodValueAmount(currentAmount, nutritionValue.getCarbohydrateAmount());

                            // Если для продукта указаны потери, пересчитываем показатели
                            if (expenses != null) {
                                // Losses are percentages removed from each nutrient, and energy is
                                // then recomputed from the reduced nutrients.
                                fiberAmount = calculateFoodValueWithExpenses(fiberAmount, expenses.getFiber());
                                fatAmount = calculateFoodValueWithExpenses(fatAmount, expenses.getFat());
                                carbohydrateAmount = calculateFoodValueWithExpenses(carbohydrateAmount, expenses.getCarbohydrate());

                                // потеря сказывается на пересчете каллорий согласно потерям для нутриентов.
                                energyAmount = calculateCalories(fiberAmount, fatAmount, carbohydrateAmount, energyAmount);
                            }

                            // используем многоразмерность, сохраняем пищевую ценность для каждого сайза
                            Pair<DepartmentEntity, ProductSize> key = Pair.create(departmentEntity, itemProductSize);
                            Set<DepartmentEntity> departmentsKey = departmentEntity == null ? null : new HashSet<>(Collections.singleton(departmentEntity));
                            final NutritionValue sum = nutritionValueSums.computeIfAbsent(key, pair -> new NutritionValue(departmentsKey, itemProductSize));

                            sum.setEnergyAmount(sum.getEnergyAmount().add(energyAmount));
                            sum.setFiberAmount(sum.getFiberAmount().add(fiberAmount));
                            sum.setFatAmount(sum.getFatAmount().add(fatAmount));
                            sum.setCarbohydrateAmount(sum.getCarbohydrateAmount().add(carbohydrateAmount));

                            nutritionValueSums.put(key, sum);

                            // используем многоразмерность, учитываем вес сайза
                            BigDecimal weightSum = weightSums.computeIfAbsent(key, pair -> ZERO);
                            // Weight is tracked under exactly the same keys as the nutrient sums,
                            // so every sum has a weight.
                            weightSums.put(key, weightSum.add(currentAmount));
                        }
                    });
                });
            });
        });

        // The chart's full output in 100 g units is the divisor used when there are no sizes and
        // no department versions.
        BigDecimal sumOutWeight = chart.getFullOutByAssembledAmount().multiply(BigDecimal.TEN);
        List<AssemblyChartItem> versionedItems = chart.getItems().stream()
                .filter(item -> item.getStoreSpecification() != null)
                .collect(Collectors.toList());
        // если есть размерности или версии по отделам
        boolean hasChartVersions = product.getProductScaleActive() != null ||
                !versionedItems.isEmpty();

        // Without filters the list is rebuilt from scratch; with a filter the existing values are
        // the starting point so entries outside the filter are kept.
        List<NutritionValue> newNutritionValues =
                department == null && productSize == null ?
                        new ArrayList<>() : new ArrayList<>(product.getNutritionValues());

        for (Map.Entry<Pair<DepartmentEntity, ProductSize>, NutritionValue> entry : nutritionValueSums.entrySet()) {
            NutritionValue nutritionValue = entry.getValue();

            DepartmentEntity sumDepartment = entry.getKey().getFirst();
            ProductSize sumProductSize = entry.getKey().getSecond();

            // A null filter matches everything, so only keys for the given department and size are
            // written when filters are set.
            boolean isMatchDepartmentFilter = department == null || department.equals(sumDepartment);
            boolean isMatchProductSizeFilter = productSize == null || productSize.equals(sumProductSize);

            //Если установлен фильтр, то меняются только данные, подходящие под фильтр
            if (!isMatchDepartmentFilter || !isMatchProductSizeFilter) {
                continue;
            }

            // вес не может быть null: ключи weightSums и nutritionValueSums заполняются одновременно
            BigDecimal totalWeight = hasChartVersions ? weightSums.get(entry.getKey()) : sumOutWeight;
            // Sums become values per 100 g of output: energy 500 over a total of 5 units gives
            // 100. A zero or negative total sets all four values to zero instead of dividing.
            int compareResult = totalWeight.compareTo(ZERO);

            if (compareResult <= 0) {
                // Избегаем деления на нулевые и отрицательные значения.
                nutritionValue.setEnergyAmount(ZERO);
                nutritionValue.setFiberAmount(ZERO);
                nutritionValue.setFatAmount(ZERO);
                nutritionValue.setCarbohydrateAmount(ZERO);
            } else {
                nutritionValue.setEnergyAmount(MATH_AMOUNT_STRATEGY.divide(nutritionValue.getEnergyAmount(), totalWeight));
                nutritionValue.setFiberAmount(MATH_AMOUNT_STRATEGY.divide(nutritionValue.getFiberAmount(), totalWeight));
                nutritionValue.setFatAmount(MATH_AMOUNT_STRATEGY.divide(nutritionValue.getFatAmount(), totalWeight));
                nutritionValue.setCarbohydrateAmount(MATH_AMOUNT_STRATEGY.divide(nutritionValue.getCarbohydrateAmount(), totalWeight));
            }

            // The null key means all departments and is stored with null departments; any other
            // key is stored with a single department.
            if (sumDepartment == null) {
                nutritionValue.setDepartments(null);
            } else {
                nutritionValue.setDepartments(Collections.singleton(sumDepartment));
            }
            nutritionValue.setProductSize(sumProductSize);

            // Each computed value replaces the entries for its departments and size and may be
            // merged with equal values.
            newNutritionValues = mergeNutritionValues(newNutritionValues, nutritionValue);
        }

        product.setNutritionValues(newNutritionValues);

        //Рекурсивно пересчитываем все продукты, которые используют переданный в функцию в качестве одного из ингредиентов.
        if (recalcStrategy == RECALC_USAGES) {
            // With RECALC_USAGES the products that use this one are recalculated in turn,
            // propagating upwards through their own usages.
            Collection<Product> productUsages = StoreService.getProductUsages(currentDate, Collections.singletonList(product), null);
            productUsages.forEach(p -> updateNutritionValueRecursiveIfNeeded(p, null, null, RECALC_USAGES));
        }
    }

    /**
     * Returns non-deleted departments that may use assembly charts; used to expand inverse store
     * specifications.
     */
    @NotNull
    public static Set<DepartmentEntity> getAllDepartmentsWithAssemblyCharts() {
        return get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class)
                .stream()
                .filter(DepartmentEntity::mayUseAssemblyCharts)
                .collect(Collectors.toSet());
    }

    /**
     * Multiplies an amount by a nutrient value, with a missing nutrient value counting as zero.
     */
    @NotNull
    private static BigDecimal calculateFoodValueAmount(@NotNull BigDecimal productAmount, @Nullable BigDecimal nutritionAmount) {
        BigDecimal decimal = nutritionAmount == null ? ZERO : MATH_AMOUNT_STRATEGY.multiply(productAmount, nutritionAmount);
        //noinspection ConstantConditions
        return decimal;
    }

    /**
     * Получает потери для продукта исходя из его типа для готовки и типа готовки.
     * В случае отсутствия в базе записи об указанных типах, происходит попытка
     * найти запись с "дефолтным" {@link ProductTypeForCooking}. Если таковой записи
     * нет в базе, возвращается пустое значение.
     *
     * @param cookingType     тип готовки продукта
     * @param productType     тип продукта для готовки
     *
     * @return данные о потерях для продукта.
     */
    @Nullable
    private static ProductCookingExpenses getProductCookingExpenses(@Nullable CookingType cookingType,
                                                                    @Nullable ProductTypeForCooking productType) {
        // A null cooking type means no losses. Otherwise an exact match of cooking type and
        // product type is tried first, then any entry for the same cooking type with a default
        // product type; the first match wins.
        if (cookingType == null) {
            return null;
        }

        // All non-deleted loss records are loaded on every call.
        final List<ProductCookingExpenses> expensesList = get(EntityManager.class).getAllNotDeletedCopy(ProductCookingExpenses.class);
        if (productType != null) {
            for (ProductCookingExpenses expenses : expensesList) {
                if (cookingType.getId().equals(expenses.getCookingType().getId()) && productType.getId().equals(expenses.getProductType().getId())) {
                    return expenses;
                }
            }
        }

        for (ProductTypeForCooking defaultProductType : get(EntityManager.class).getAllNotDeletedCopy(ProductTypeForCooking.class)) {
            if (!defaultProductType.isDef()) {
                continue;
            }
            for (ProductCookingExpenses expenses : expensesList) {
                if (cookingType.getId().equals(expenses.getCookingType().getId()) && defaultProductType.getId().equals(expenses.getProductType().getId())) {
                    return expenses;
                }
            }
        }

        return null;
    }

    /**
     * Removes a loss percentage: a value of 10 with 20% loss gives 10 × (100 − 20) / 100 = 8.
     */
    private static BigDecimal calculateFoodValueWithExpenses(BigDecimal value, BigDecimal expenses) {
        return MATH_AMOUNT_STRATEGY.divide(MATH_AMOUNT_STRATEGY.multiply(value, new BigDecimal(100).subtract(expenses)), new BigDecimal(100));
    }

    /**
     * Пересчитывает показатель каллорийности продукта согласно новым показателям нутриентов
     */
    private static BigDecimal calculateCalories(BigDecimal fiber, BigDecimal fat, BigDecimal carbohydrate, BigDecimal defaultCalories) {
        // When all three nutrients are zero or less the given calories are kept, so products
        // without nutrient data do not drop to zero energy.
        if (fiber.compareTo(BigDecimal.ZERO) <= 0
                && fat.compareTo(BigDecimal.ZERO) <= 0
                && carbohydrate.compareTo(BigDecimal.ZERO) <= 0) {
            return defaultCalories;
        }
        // Uses 4 kcal per unit for fiber and carbohydrate and 9 for fat: fiber 2, fat 1 and
        // carbohydrate 10 give 8 + 9 + 40 = 57.
        BigDecimal fiberCalories = new BigDecimal(4),
                fatCalories = new BigDecimal(9),
                carbohydrateCalories = new BigDecimal(4);
        return MATH_AMOUNT_STRATEGY.multiply(fiber, fiberCalories)
                .add(MATH_AMOUNT_STRATEGY.multiply(fat, fatCalories)
                        .add(MATH_AMOUNT_STRATEGY.multiply(carbohydrate, carbohydrateCalories)));
    }

    /**
     * Добавляет значения пищевой ценности в список значений пищевой ценности.
     * При этом если для переданного отдела уже указаны иные нутриенты, то все ранее
     * найденные значения заменяются переданными.
     * При передаче null-отдела значения пищевой ценности заменяются переданными.
     */
    @Op
    public static List<NutritionValue> mergeNutritionValues(@Arg("values") @NotNull List<NutritionValue> valuesList,
                                                            @Arg("value") @NotNull NutritionValue newValue) {
        // The passed list is changed in place by the removals and the append, and a new merged
        // list is returned.
        Set<DepartmentEntity> departments = newValue.getDepartments();
        ProductSize productSize = newValue.getProductSize();

        if (departments == null) {
            // в newValue передан null-отделы
            // т.е. введеная вручную пищэц не привязана к отделу
            // заменяем все ранее указанные пищэц для данной размерности на переданные значения
            valuesList.removeIf(value -> value.getDepartments() == null && Objects.equals(value.getProductSize(), productSize));
        } else {
            // в newValue передны отделы
            // заменяем все пищэц в этих отделах и размерности на переданные значения
            departments.forEach(department -> {
                // Finding more than one existing value for the same department and size breaks the
                // rule the list keeps, and the merge stops with an exception.
                List<NutritionValue> sameDepartmentSizeValues = valuesList.stream()
                        .filter(value -> value.getDepartments() != null && value.getDepartments().contains(department)
                                && Objects.equals(productSize, value.getProductSize()))
                        .collect(Collectors.toList());

                if (sameDepartmentSizeValues.size() > 1) {
                    throw RestoException.format("More than one nutrition values for the same department and size: valuesList=%s", valuesList);
                }
                if (!sameDepartmentSizeValues.isEmpty()) {
                    NutritionValue oldValue = sameDepartmentSizeValues.get(0);
                    Set<DepartmentEntity> oldValueDepartments = oldValue.getDepartments();

                    // An old value shared with other departments keeps them: values for {D1, D2}
                    // replaced for D1 remain for {D2}.
                    if (oldValueDepartments != null) {
                        Set<DepartmentEntity> departmentsWithoutCurrent = new HashSet<>(oldValueDepartments);
                        departmentsWithoutCurrent.remove(department);

                        if (departmentsWithoutCurrent.isEmpty()) {
                            // все отделы из старого значения заменились на переданные
                            // удаляем старое значение, поскольку оно более неактуально
                            valuesList.remove(oldValue);
                        } else {
                            // Среди отделов старого значения, есть иные отделы, помимо переданных
                            // Оставляем старое значение, но ограничиваем его отделы все теми же иными отделами
                            oldValue.setDepartments(departmentsWithoutCurrent);
                        }
                    }
                }
            });
        }

        valuesList.add(newValue);
        // Values with the same four nutrients and the same size are joined into one entry with the
        // union of their departments: {D1, S, same nutrients} and {D2, S, same nutrients} become
        // {D1, D2}.
        List<NutritionValue> result = new ArrayList<>();

        // теперь проводим объединение значений пищевой ценности
        // сгруппированные по одинаковым наборам нутриентов значения с разными размерностями далее разбиваем на списки
        // из уникальных размерностей и соответствующими множествами отделов
        Map<List<BigDecimal>, List<NutritionValue>> mapByValues =
                valuesList.stream().collect(Collectors.groupingBy(NutritionValue.VALUE_LIST_FUNCTION, Collectors.toList()));

        for (Map.Entry<List<BigDecimal>, List<NutritionValue>> entry : mapByValues.entrySet()) {
            List<NutritionValue> sameValueList = entry.getValue();
            Map<Optional<ProductSize>, List<NutritionValue>> mapBySize = sameValueList.stream()
                    .collect(Collectors.groupingBy(value -> Optional.ofNullable(value.getProductSize())));

            mapBySize.forEach((sizeOptional, values) -> {
                Set<DepartmentEntity> mergedDepartments = new HashSet<>();

                // Once any joined value has null departments, the merged departments stay null,
                // meaning the entry applies to all departments.
                for (NutritionValue value : values) {
                    if (value.getDepartments() != null && mergedDepartments != null) {
                        mergedDepartments.addAll(value.getDepartments());
                    } else {
                        mergedDepartments = null;
                    }
                }

                // The grouping key holds energy, fiber, fat and carbohydrate in positions 0 to 3,
                // and they are passed to the constructor in that order.
                List<BigDecimal> key = entry.getKey();

                // key - список нутриентов
                result.add(new NutritionValue(mergedDepartments, sizeOptional.orElse(null), key.get(0),
                        key.get(1), key.get(2), key.get(3)));
            });
        }

        return result;
    }

    /**
     * Проверяет, что удаляемые контейнеры нигде не используются
     */
    private static void checkDeletedContainers(@NotNull Product updatedProduct, @Nullable Product originalProduct) {
        // Only containers deleted by this change count, those deleted in the update but not in the
        // original; new containers and ones already deleted are ignored.
        if (originalProduct == null) {
            return;
        }

        Map<Guid, Container> oldContainers = Maps.uniqueIndex(originalProduct.getContainers(), Entity::getId);
        // контейнеры, удаленные в этом изменении
        Map<Guid, Container> deletedContainers = updatedProduct.getContainers().stream()
                .filter(c -> c.isDeleted() && oldContainers.containsKey(c.getId()) && !oldContainers.get(c.getId()).isDeleted())
                .collect(Collectors.toMap(Entity::getId, Function.identity()));

        // All three usage checks add to one validation result, so every conflicting blank and
        // price list is reported in a single exception.
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();

        checkContainersUsedInBlanks(deletedContainers, validationInfo);
        checkContainersUsedInSupplierPriceLists(deletedContainers, validationInfo);
        checkContainersUsedInIndependentPriceLists(deletedContainers, validationInfo);

        if (validationInfo.isError()) {
            throw new DisplayableException(validationInfo.getErrors());
        }
    }

    /**
     * Reports each blank item that refers to one of the containers, naming the container, the
     * product and the blank tab.
     */
    private static void checkContainersUsedInBlanks(@NotNull Map<Guid, Container> containers, @NotNull ValidationInfo validationInfo) {
        EntityManager em = get(EntityManager.class);

        em.getAll(ProductionOrderBlank.class).forEach(blank -> {
            blank.getBlankTabs().forEach(tab -> {
                tab.getBlankItems().forEach(blankItem -> {
                    if (containers.containsKey(blankItem.getContainerId())) {
                        validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.ContainerUsedByProductBlank,
                                containers.get(blankItem.getContainerId()).getName(),
                                blankItem.getProduct().getName(),
                                tab.getName()) + "\n");
                    }
                });
            });
        });
    }

    /**
     * Reports each supplier price-list item that refers to one of the containers, with product,
     * supplier and the list's start date.
     */
    private static void checkContainersUsedInSupplierPriceLists(@NotNull Map<Guid, Container> containers, @NotNull ValidationInfo validationInfo) {
        EntityManager em = get(EntityManager.class);

        em.getAll(SupplierPriceList.class).forEach(priceList -> {
            priceList.getItems().forEach(priceListItem -> {
                if (containers.containsKey(priceListItem.getContainerId())) {
                    validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.ContainerUsedBySupplierPriceList,
                            containers.get(priceListItem.getContainerId()).getName(),
                            priceListItem.getNativeProduct().getName(),
                            priceList.getSupplier().getName(),
                            DateUtils.DATE_FORMAT.format(priceList.getDateFrom())
                    ) + "\n");
                }
            });
        });
    }

    /**
     * Same check for independent price lists, reported without a supplier.
     */
    private static void checkContainersUsedInIndependentPriceLists(@NotNull Map<Guid, Container> containers, @NotNull ValidationInfo validationInfo) {
        EntityManager em = get(EntityManager.class);

        em.getAll(IndependentPriceList.class).forEach(priceList -> {
            priceList.getItems().forEach(priceListItem -> {
                if (containers.containsKey(priceListItem.getContainerId())) {
                    validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.ContainerUsedByIndependentPriceList,
                            containers.get(priceListItem.getContainerId()).getName(),
                            priceListItem.getNativeProduct().getName(),
                            DateUtils.DATE_FORMAT.format(priceList.getDateFrom())
                    ) + "\n");
                }
            });
        });
    }

    /**
     * Throws when the product's own container numbers fail its validation.
     */
    private static void validateContainerNums(@NotNull Product product) {
        final SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        product.validateContainerNums(validationInfo);
        ValidationInfoUtils.assertNoErrors(validationInfo);
    }

    /**
     * Создает или обновляет сущность размерности и ее сайзов.
     * @param scale новое состояние размерности
     * @param sizes новое состояние сайзов
     */
    @Op
    public static void createOrUpdateProductScale(@Arg("productScale") @NotNull ByValue<ProductScale> scale,
                                                  @Arg("sizes") @NotNull List<ByValue<ProductSize>> sizes) {
        // Sizes are saved and given their deleted flags before the scale is saved or updated; the
        // scale event is chosen by whether the scale already existed.
        sizes.forEach(size -> {
            ProductSize newSize = EntityUtil.saveOrUpdateEntity(size);
            newSize.setDeleted(size.value().isDeleted());
        });

        ProductScale existingScale = EntityUtil.getOriginalEntity(scale);
        if (existingScale == null) {
            EntityUtil.saveEntity(scale);
            BackEvents.fireProductScaleCreated(scale.value());
        } else {
            EntityUtil.updateEntity(scale);
            BackEvents.fireProductScaleUpdated(scale.value());
        }
    }

    /**
     * Удаляет либо восстанавливает размерность.
     * @param productScales размерности
     * @param delete true - удалить, иначе - восстановить
     */
    @Op
    public static void deleteProductScales(@Arg("productScales") @NotNull List<ProductScale> productScales,
                                           @Arg("delete") boolean delete) {
        // Sets the flag and fires the event for each scale; true deletes and false restores.
        productScales.forEach(productScale -> {
            productScale.setDeleted(delete);
            BackEvents.fireProductScaleSetDeleted(productScale);
        });
    }

    /**
     * Checks the nomenclature permission, then saves each tag with its flag before the tag group;
     * a null tag throws, and tags saved before it stay saved.
     */
    @Op
    public static void createOrUpdateProductTagGroup(@Arg("productTagGroup") @NotNull ByValue<ProductTagGroup> productTagGroup,
                                                     @Arg("productTags") @NotNull Set<ByValue<ProductTag>> productTags) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_NOMENCLATURE);

        for (ByValue<ProductTag> tag : productTags) {
            if (tag == null) {
                throw RestoException.format("Tag group must not contain nulls as tags");
            }
            ProductTag savedTag = EntityUtil.saveOrUpdateEntity(tag);
            savedTag.setDeleted(tag.value().isDeleted());
        }

        ProductTagGroup savedProductTagGroup = EntityUtil.saveOrUpdateEntity(productTagGroup);
        savedProductTagGroup.setDeleted(productTagGroup.value().isDeleted());
    }

    /**
     * Sets the deleted flag on each listed tag group after the same permission check.
     */
    @Op
    public static void deleteProductTagGroups(@Arg("productTagGroups") @NotNull List<ProductTagGroup> productTagGroups,
                                              @Arg("delete") boolean delete) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_NOMENCLATURE);

        for (ProductTagGroup group : productTagGroups) {
            group.setDeleted(delete);
        }
    }

    /**
     * Applies per-tag switches to each product: true adds the tag and false removes it, while tags
     * not mentioned are kept.
     */
    @Op
    public static void setProductsTags(@Arg("products") @NotNull Set<Product> products,
                                       @Arg("tags") @NotNull Map<ProductTag, Boolean> tags) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_NOMENCLATURE);

        for (Product product : products) {
            Set<ProductTag> newTagsSet = product.getProductTags() == null ?
                    Sets.newHashSet() : Sets.newHashSet(product.getProductTags());

            for (Map.Entry<ProductTag, Boolean> entry : tags.entrySet()) {
                if (entry.getValue()) {
                    newTagsSet.add(entry.getKey());
                } else {
                    newTagsSet.remove(entry.getKey());
                }
            }
            // Validation runs before the new set is stored, so a conflict leaves that product's
            // tags unchanged; products processed earlier in the loop keep their new tags.
            validateSingleSelectionTagGroups(newTagsSet, product);

            product.setProductTags(newTagsSet);
        }
    }

    /**
     * Throws when two or more tags come from one group that allows a single selection. Tags of
     * multi-select groups are not limited; an empty or null set passes.
     */
    private static void validateSingleSelectionTagGroups(@Nullable Set<ProductTag> tags, @NotNull Product product) {
        if (tags == null || tags.isEmpty()) {
            return;
        }

        // В случае установки нескольких тегов из одной не-множественной группы кидаем ошибку
        Map<ProductTagGroup, List<ProductTag>> tagsByGroup = tags.stream()
                .filter(t -> !t.getProductTagGroup().isCanSelectMultipleTags())
                .collect(Collectors.groupingBy(ProductTag::getProductTagGroup));
        for (Map.Entry<ProductTagGroup, List<ProductTag>> entry : tagsByGroup.entrySet()) {
            if (entry.getValue().size() > 1) {
                throw RestoException.format("Product has more than one tag of a tag group, which allows only a single tag selection. " +
                        "Product: %s, tag group: %s, conflicting tags: %s", product, entry.getKey(), entry.getValue());
            }
        }
    }

    @Op
    @ApiVisibleMethod
    public static void createOrUpdateAllergen(@Arg("allergenGroup") @NotNull ByValue<AllergenGroup> allergenGroup) {
        get(RestoExecutor.class).assertInsideContext();

        // Creation or update is chosen by whether a stored original exists, and the matching
        // allergen event is fired.
        final AllergenGroup existingAllergenGroup = EntityUtil.getOriginalEntity(allergenGroup);
        if (existingAllergenGroup == null) {
            EntityUtil.saveEntity(allergenGroup);
            BackEvents.fireAllergenCreated(allergenGroup.value());
        } else {
            EntityUtil.updateEntity(allergenGroup);
            BackEvents.fireAllergenUpdated(allergenGroup.value());
        }
    }

    /**
     * Sets the flag, then fires the event with the allergen group.
     */
    @Op
    @ApiVisibleMethod
    public static void setDeletedAllergen(@Arg("allergenGroup") @NotNull AllergenGroup allergenGroup,
                                          @Arg("deletedFlag") boolean deletedFlag) {
        allergenGroup.setDeleted(deletedFlag);
        BackEvents.fireAllergenSetDeleted(allergenGroup);
    }

    /**
     * Saves or updates the code entity inside the executor context.
     */
    @Op
    public static void createOrUpdateOuterEconomicActivityNomenclatureCode(@Arg("outerEanProduct") @NotNull ByValue<OuterEconomicActivityNomenclatureCode> outerEanProduct) {
        get(RestoExecutor.class).assertInsideContext();

        EntityUtil.saveOrUpdateEntity(outerEanProduct);
    }

    /**
     * Updates each code in order; the first failure stops the loop.
     */
    @Op
    public static void updateOuterEconomicActivityNomenclatureCodes(@Arg("outerEanProducts") @NotNull Collection<ByValue<OuterEconomicActivityNomenclatureCode>> outerEanProducts) {
        get(RestoExecutor.class).assertInsideContext();

        for (ByValue<OuterEconomicActivityNomenclatureCode> outerEanProduct : outerEanProducts) {
            EntityUtil.updateEntity(outerEanProduct);
        }
    }

    @Op
    public static void setDeletedOuterEconomicActivityNomenclatureCode(@Arg("outerEanProduct") @NotNull OuterEconomicActivityNomenclatureCode outerEanProduct,
                                                                       @Arg("deletedFlag") boolean deletedFlag) {
        outerEanProduct.setDeleted(deletedFlag);
    }

    /**
     * Creation or update of the item category depends on whether a stored original exists, with
     * the matching event.
     */
    @Op
    public static void createOrUpdateItemCategory(@Arg("itemCategory") @NotNull ByValue<ProductItemCategory> itemCategory) {
        get(RestoExecutor.class).assertInsideContext();

        final ProductItemCategory existingItemCategory = EntityUtil.getOriginalEntity(itemCategory);
        if (existingItemCategory == null) {
            EntityUtil.saveEntity(itemCategory);
            BackEvents.fireItemCategoryCreated(itemCategory.value());
        } else {
            EntityUtil.updateEntity(itemCategory);
            BackEvents.fireItemCategoryUpdated(itemCategory.value());
        }
    }

    @Op
    public static void setDeletedItemCategory(@Arg("itemCategory") @NotNull ProductItemCategory itemCategory,
                                              @Arg("deletedFlag") boolean deletedFlag) {
        // System categories reject any change of the flag, restoring as well as deleting.
        assertDeleteSystemItemCategory(itemCategory);

        itemCategory.setDeleted(deletedFlag);
        BackEvents.fireItemCategorySetDeleted(itemCategory);
    }

    /**
     * Throws a displayable error with the category's code and name when the category is a system
     * one.
     */
    private static void assertDeleteSystemItemCategory(ProductItemCategory itemCategory) {
        if (itemCategory.isSystem()) {
            throw DisplayableException.error(RestoServerErrors.ProductItemCategory_system_cant_be_deleted, itemCategory.getCode(), itemCategory.getName());
        }
    }

}
