/*
 * Persisted, cached configuration for a cash-register group: its department, cash register, main
 * and standby terminals, default printer, restaurant sections, cooking-place and fiscal-override
 * maps, and payment and search settings. Both public constructors save the entity at once. Many
 * mutators bracket their change between updating() and update(), which come from the persisted
 * base class. Tables and used stores are not stored; each call derives them from the restaurant
 * sections. The fiscal override and section maps are handed out as immutable copies, while other
 * collection getters return the live field or an unmodifiable view of it.
 */
package resto.config;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityList;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.IgnoreParseError;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.CashRegister;
import resto.devices.IPrinterDevice;
import resto.devices.PrinterDevice;
import resto.devices.Terminal;
import resto.front.payment.PaymentType;
import resto.front.print.PrinterChain;
import resto.front.setup.PreliminaryCookedProductsSettings;
import resto.localization.LocalizedMessages;

/**
 * Группа касс
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("pointOfSaleId")
public class Group extends LocalizableNamePersistedEntity implements DepartmentableEntity {
    /**
     * Null until a department is set; read and written through the DepartmentableEntity contract.
     */
    @Updatable
    @DefaultNull
    private DepartmentEntity department;
    @Updatable
    private CashRegister cashRegister;
    @Updatable
    @DefaultNull
    private Terminal mainTerminal;
    /**
     * Final and returned directly by getStandbyTerminals, so callers change this stored list
     * itself rather than a copy.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private final List<Terminal> standbyTerminals = new ArrayList<Terminal>();
    /**
     * Set by both public constructors; isFastFoodMode compares it with FAST_FOOD, so a null mode
     * reads as not fast food.
     */
    @Updatable @DefaultNull
    private GroupServiceMode serviceMode;
    /**
     * setDefaultPrinter stores the main printer that PrinterChain resolves from its argument, not
     * necessarily the argument itself.
     */
    @Updatable
    @IgnoreParseError
    private IPrinterDevice defaultPrinter;
    /**
     * A set, so adding the same section twice keeps one entry; getTables and getUsedStores walk it
     * in hash order.
     */
    @OldName(value = "restorauntSections")
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private final Set<RestaurantSection> restaurantSections = new HashSet<>();

    @Updatable
    @DefaultBool(false)
    private final boolean askCashierForMultiCashRegisterPayment = false;

    /**
     * One settings object per cooking-place type; adding a type again replaces its settings. The
     * getter returns this live map.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, CookingPlaceTypeSettings> defaultCookingPlaceMap = new HashMap<>();

    /**
     * Per-product settings; setCookingPlaceOverride replaces the whole map with the caller's
     * instance rather than copying entries.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride = new HashMap<>();


    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private FiscalGroupOverrideType allowOverrideFiscalGroup = FiscalGroupOverrideType.UNSPECIFIED;//Переопределение фискальной группы для заказов

    /**
     * Per cooking-place type, a list of points of sale. addFiscalGroupOverride appends to a type's
     * list, while addFiscalGroupOverrides replaces each given type's list outright.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, List<PointOfSale>> fiscalGroupOverride = new HashMap<>();

    /**
     * Same shape keyed by order type; it is filled only by putAll, so a key given again replaces
     * its whole list.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<OrderType, List<PointOfSale>> fiscalGroupOverrideByOrderType = new HashMap<>();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TaxationSystemsSettings taxationSystemsSettings = new TaxationSystemsSettings();

    /**
     * Maps a cooking-place type to an integer; callers get an immutable copy, so changes go
     * through addFiscalSectionMap and clearFiscalSectionMap.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<CookingPlaceType, Integer> fiscalSectionMap = new HashMap<>();

    @OldName(value = "defaultFastFoodTable")
    @Updatable
    private Table defaultTable;
    @Updatable
    @DefaultBool(false)
    private boolean hidePrintedDeletedProducts = false;

    @Updatable
    @DefaultNull
    private PaymentType defaultPaymentType;

    /**
     * Treated as possibly null: initPointsOfSale creates it before a write and getPointsOfSale
     * substitutes an empty set on read.
     */
    @DefaultNull
    private Set<PointOfSale> pointsOfSale = Sets.newHashSet();

    @Updatable
    @DefaultString("0")
    private String locationId = "0";

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Set<PaymentType> excludedPaymentTypes = Sets.newHashSet();

    @Updatable
    @DefaultNull
    private TableServiceSettings tableServiceSettings = new TableServiceSettings();

    @Updatable
    @DefaultBool(false)
    private boolean servicePrintOnOrderExit = false;

    @Updatable
    @DefaultBool(false)
    private boolean printArticleOnCheque = false;

    @Updatable
    @DefaultBool(false)
    private boolean useTerminalMenu = false;

    @Updatable
    @DefaultNull
    private PreliminaryCookedProductsSettings preliminaryCookedProductsSettings;

    @Updatable
    @DefaultNull
    private Group preliminaryCookedProductsMasterGroup;

    @Updatable
    @DefaultNull
    private CustomerSearchMode searchMode = CustomerSearchMode.ALL;

    @Updatable @DefaultBool(false)
    private boolean isTabMode = false;

    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Group() {
    }

    /**
     * Saves immediately after setting the service mode, so the new entity is persisted on
     * construction.
     */
    public Group(Guid id, GroupServiceMode serviceMode) {
        super(id, "");
        this.serviceMode = serviceMode;
        this.save();
    }

    /**
     * Same as above, but the name comes from a localized message resource.
     */
    public Group(Guid id, LocalizedMessages resourceId, GroupServiceMode serviceMode) {
        super(id, resourceId);
        this.serviceMode = serviceMode;
        this.save();
    }

    @Override
    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@Nullable DepartmentEntity entity) {
        department = entity;
    }


    public CashRegister getCashRegister() {
        return cashRegister;
    }


    /**
     * Returns every CashRegister the EntityManager holds, taken from the service locator, not only
     * the one assigned to this group.
     */
    public List<CashRegister> getAvailableCashRegisters() {
        return RestoServiceLocator.get(EntityManager.class).getAllCopy(CashRegister.class);
    }

    /**
     * Flattens the tables of every section into a new list; if a table is listed by two sections
     * it appears twice. Example: sections with 3 and 2 tables give 5 entries.
     */
    public EntityList<Table> getTables() {
        EntityList<Table> tableList = new EntityList<>();
        for(RestaurantSection rs : restaurantSections) {
            tableList.addAll(rs.getTables());
        }

        return tableList;
    }

    public List<PrinterDevice> getAvailablePrinters() {
        return RestoServiceLocator.get(EntityManager.class).getAllCopy(PrinterDevice.class);
    }

    @Override
    protected String toStringOverride() {
        // A missing cash register prints as null instead of failing.
        return String.format("{%s, cashRegister={%s}}", super.toStringOverride(), cashRegister == null ? null : cashRegister.defaultToString());
    }

    /**
     * Collects each section's default store; the set drops repeats, so three sections sharing two
     * stores give two entries, and a section with no default store adds null.
     */
    public Set<Store> getUsedStores() {
        Set<Store> stores = new HashSet<>();
        for (RestaurantSection rs : restaurantSections) {
            stores.add(rs.getDefaultStore());
        }
        return stores;
    }

    /**
     * Links both sides in one update: the section joins the set and gets this group as its owner
     * before update() runs.
     */
    public void addRestorauntSection(RestaurantSection section) {
        updating();
        restaurantSections.add(section);
        section.setGroup(this);
        update();
    }

    /**
     * Read-only view backed by the set, so later additions show through it.
     */
    public Collection<RestaurantSection> getRestaurantSections() {
        return Collections.unmodifiableCollection(restaurantSections);
    }

    /**
     * Replaces the set's contents, but unlike addRestorauntSection it does not call setGroup on
     * the new sections.
     */
    @Deprecated
    public void setRestaurantSections(Collection<RestaurantSection> restaurantSections) {
        updating();
        this.restaurantSections.clear();
        this.restaurantSections.addAll(restaurantSections);
        update();
    }

    public boolean getHidePrintedDeletedProducts() {
        return hidePrintedDeletedProducts;
    }

    public void setHidePrintedDeletedProducts(boolean value) {
        hidePrintedDeletedProducts = value;
    }

    public void setCashRegister(CashRegister cashRegister) {
        updating();
        this.cashRegister = cashRegister;
        update();
    }

    public void setDefaultPrinter(IPrinterDevice defaultPrinter) {
        updating();
        this.defaultPrinter = PrinterChain.getMainPrinter(defaultPrinter);
        update();
    }

    public IPrinterDevice getDefaultPrinter() {
        return defaultPrinter;
    }

    @org.jetbrains.annotations.NotNull
    public Map<CookingPlaceType, CookingPlaceTypeSettings> getDefaultCookingPlaceMap() {
        return defaultCookingPlaceMap;
    }

    /**
     * Overwrites any settings already stored for placeType.
     */
    public void addDefaultCookingPlace(CookingPlaceType placeType, CookingPlaceTypeSettings cookingPlaceTypeSettings) {
        updating();
        defaultCookingPlaceMap.put(placeType, cookingPlaceTypeSettings);
        update();
    }

    public void removeDefaultCookingPlace(CookingPlaceType cookingPlaceType) {
        updating();
        defaultCookingPlaceMap.remove(cookingPlaceType);
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<Product, CookingPlaceTypeSettings> getCookingPlaceOverride() {
        return cookingPlaceOverride;
    }

    public void setCookingPlaceOverride(Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride) {
        updating();
        this.cookingPlaceOverride = cookingPlaceOverride;
        update();
    }

    /**
     * Creates the set lazily; the mutators below call it before writing, since the field can be
     * null.
     */
    private void initPointsOfSale() {
        if (pointsOfSale == null) {
            pointsOfSale = Sets.newHashSet();
        }
    }

    @org.jetbrains.annotations.NotNull
    public Set<PointOfSale> getPointsOfSale() {
        // When the field is null this hands out a view of a fresh empty set without storing it, so
        // the field stays null until a write.
        return Collections.unmodifiableSet(pointsOfSale == null ? Sets.<PointOfSale>newHashSet() : pointsOfSale);
    }

    public void addPointOfSale(PointOfSale pointOfSale) {
        updating();
        initPointsOfSale();
        pointsOfSale.add(pointOfSale);
        update();
    }

    /**
     * Clears and refills the same set instance rather than replacing the field.
     */
    @Deprecated
    public void setPointsOfSale(Collection<PointOfSale> pointsOfSale) {
        updating();
        initPointsOfSale();
        this.pointsOfSale.clear();
        this.pointsOfSale.addAll(pointsOfSale);
        update();
    }

    /**
     * Goes through getServiceMode; a null mode yields false.
     */
    public boolean isFastFoodMode() {
        return getServiceMode() == GroupServiceMode.FAST_FOOD;
    }


    public GroupServiceMode getServiceMode() {
        return serviceMode;
    }

    public void setServiceMode(GroupServiceMode serviceMode) {
        this.serviceMode = serviceMode;
    }

    public boolean hasCashRegister() {
        return cashRegister != null;
    }


    public Table getDefaultTable() {
        return defaultTable;
    }

    public void setDefaultTable(Table defaultTable) {
        updating();
        this.defaultTable = defaultTable;
        update();
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public PaymentType getDefaultPaymentType() {
        return defaultPaymentType;
    }

    public void setDefaultPaymentType(PaymentType defaultPaymentType) {
        this.defaultPaymentType = defaultPaymentType;
    }

    public FiscalGroupOverrideType getAllowOverrideFiscalGroup() {
        return allowOverrideFiscalGroup;
    }

    public void setAllowOverrideFiscalGroup(FiscalGroupOverrideType allowOverrideFiscalGroup) {
        this.allowOverrideFiscalGroup = allowOverrideFiscalGroup;
    }

    /**
     * Shallow copy: the map is immutable but its lists are the stored ones, so changing a list
     * changes this group. ImmutableMap.copyOf throws NullPointerException if a key or value is
     * null.
     */
    public ImmutableMap<CookingPlaceType, List<PointOfSale>> getFiscalGroupOverride() {
        return ImmutableMap.copyOf(fiscalGroupOverride);
    }

    /**
     * Creates the list on first use for a type and returns the same point of sale it was given.
     * Example: adding A then B for one type leaves [A, B].
     */
    public PointOfSale addFiscalGroupOverride(CookingPlaceType cookingPlaceType, PointOfSale pointOfSale) {
        List<PointOfSale> points = fiscalGroupOverride.get(cookingPlaceType);
        if (points == null) {
            points = new ArrayList<>();
            fiscalGroupOverride.put(cookingPlaceType, points);
        }
        points.add(pointOfSale);
        return pointOfSale;
    }

    public void addFiscalGroupOverrides(Map<CookingPlaceType, List<PointOfSale>> overrides) {
        // Replaces, not merges: with type T mapped to [A], passing T mapped to [B] leaves [B].
        fiscalGroupOverride.putAll(overrides);
    }

    public void clearFiscalGroupOverride() {
        fiscalGroupOverride.clear();
    }

    public ImmutableMap<OrderType, List<PointOfSale>> getFiscalGroupOverrideByOrderType() {
        // Immutable shallow copy, like getFiscalGroupOverride.
        return ImmutableMap.copyOf(fiscalGroupOverrideByOrderType);
    }

    public void addFiscalGroupOverridesByOrderType(Map<OrderType, List<PointOfSale>> overrides) {
        fiscalGroupOverrideByOrderType.putAll(overrides);
    }

    public void clearFiscalGroupOverrideByOrderType() {
        fiscalGroupOverrideByOrderType.clear();
    }

    /**
     * Declared as Map but immutable, so put on the result throws UnsupportedOperationException.
     */
    @org.jetbrains.annotations.NotNull
    public Map<CookingPlaceType, Integer> getFiscalSectionMap() {
        return ImmutableMap.copyOf(fiscalSectionMap);
    }

    /**
     * putAll overwrites the integer of any type already present.
     */
    public void addFiscalSectionMap(Map<CookingPlaceType, Integer> maps) {
        fiscalSectionMap.putAll(maps);
    }

    public void clearFiscalSectionMap() {
        fiscalSectionMap.clear();
    }

    /**
     * Can return null after setTaxationSystemsSettings(null), although the field starts with a new
     * settings object.
     */
    @Nullable
    public TaxationSystemsSettings getTaxationSystemsSettings() {
        return taxationSystemsSettings;
    }

    public void setTaxationSystemsSettings(@Nullable TaxationSystemsSettings value) {
        taxationSystemsSettings = value;
    }

    /**
     * Returns the live set; the setter stores the caller's set itself.
     */
    public Set<PaymentType> getExcludedPaymentTypes() {
        return excludedPaymentTypes;
    }

    public void setExcludedPaymentTypes(Set<PaymentType> excludedPaymentTypes) {
        this.excludedPaymentTypes = excludedPaymentTypes;
    }

    public boolean isUseTerminalMenu() {
        return useTerminalMenu;
    }

    public Group getPreliminaryCookedProductsMasterGroup() {
        return preliminaryCookedProductsMasterGroup;
    }

    public void setPreliminaryCookedProductsMasterGroup(Group preliminaryCookedProductsMasterGroup) {
        this.preliminaryCookedProductsMasterGroup = preliminaryCookedProductsMasterGroup;
    }

    public PreliminaryCookedProductsSettings getPreliminaryCookedProductsSettings() {
        return preliminaryCookedProductsSettings;
    }

    public void setPreliminaryCookedProductsSettings(PreliminaryCookedProductsSettings preliminaryCookedProductsSettings) {
        this.preliminaryCookedProductsSettings = preliminaryCookedProductsSettings;
    }

    public CustomerSearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(CustomerSearchMode searchMode) {
        this.searchMode = searchMode;
    }

    @org.jetbrains.annotations.NotNull
    public List<Terminal> getStandbyTerminals() {
        return standbyTerminals;
    }

    @Nullable
    public Terminal getMainTerminal() {
        // Null when no main terminal is set; standby terminals are kept separately.
        return mainTerminal;
    }

    public void setMainTerminal(@Nullable Terminal mainTerminal) {
        this.mainTerminal = mainTerminal;
    }
}
