/*
 * Models a catalog item (dish, modifier, goods, service and the other ProductType values) that is
 * persisted as a cached root entity and inherits tree placement, name, code, modifiers and tax
 * category from ProductTreeEntity. Most setters wrap the assignment in the inherited updating()
 * and update() calls, but some assign the field directly. Department-specific answers for sale
 * price, menu inclusion, dish-of-day, flyer program and tax category come from a PriceListItem
 * looked up for a Department at the terminal's operation date. When no such item exists, the
 * product's own default fields are used instead. Quantities convert from the main unit through the
 * multipliers in additionalUnits, and validate and validateContainerNums report rule violations
 * into a ValidationInfo.
 */
package resto.back.store;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.back.documents.CachedSwitchable;
import resto.back.images.SavedImageUtil;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListTable;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.ProductDisabledField;
import resto.front.ChoiceBinding;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.dao.ReplicationDao;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.ProductHelper;
import resto.utils.RGBColor;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Продукт.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"choices", "estimatedPurchasePriceInit", "dateCreated", "dateModified",
        "expludedSections", "pureChoice", "choice", "category", "modifier", "creator", "calcCalories"})
@XmlRootElement(name = "product")
public class Product extends ProductTreeEntity implements Validatable {
    // Shared logger. In this class it only receives the debug message that validate writes when a
    // liter-based product has a unit capacity other than 1.
    public static final RestoLogger LOG = RestoLogger.getLogger(Product.class);

    // Optional GTIN that defaults to null. Its setter assigns it directly, without the
    // updating()/update() pair that the tracked setters use.
    @Nullable
    @DefaultNull
    private String gtin;

    /**
     * Полное название продукта (без сокращений).
     */
    @Updatable
    @Nullable
    @XmlElement
    private String fullName = null;

    /**
     * Основная единица измерения.
     */
    @Updatable
    @XmlElement
    @XmlIDREF
    private MeasureUnit mainUnit;

    /**
     * Дополнительные единицы измерения продукта и их множители относительно основной.
     */
    @Updatable
    private Map<MeasureUnit, BigDecimal> additionalUnits = new HashMap<>();

    // Null means no excluded sections were ever set. getExcludedSections returns either null or a
    // read-only view of this set, so changes must go through setExcludedSections.
    @Updatable
    @OldName("sections")
    private Set<RestaurantSection> excludedSections = null;

    //расфасовки
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Container> containers = new ArrayList<Container>();

    //расфасовка по-умолчанию
    @DefaultNull
    @Updatable
    @Nullable
    private Guid defaultContainerId;

    //Шкала веса для весового продукта
    @DefaultNull
    @Updatable
    @Nullable
    private ProductScale productScale;

    //Значения шкалы веса для продукта
    @DefaultNull
    @Updatable
    @Nullable
    private ProductSizeFactors productSizeFactors;

    //Значения шкалы веса, недоступные для продукта
    @DefaultNull
    @Updatable
    @Nullable
    private Set<Guid> disabledProductSizes;

    /**
     * Цена по умолчанию.
     */
    @OldName("salePrice")
    @Updatable
    @XmlElement
    private BigDecimal defaultSalePrice = BigDecimal.ZERO;

    /**
     * Сумма поступлений.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal receiptsSum = null;

    /**
     * Приблизительная закупочная цена 1 ед. продукта.
     */
    @DefaultNumber(0)
    @Updatable
    private BigDecimal estimatedPurchasePrice = BigDecimal.ZERO;

    /**
     * Тип места приготовления (бар, горячий цех и т.п.) продукта.
     */
    @Updatable
    @XmlElement(required = true, nillable = true)
    @XmlIDREF
    @Nullable
    private CookingPlaceType placeType = null;

    // Plain int with no default annotation, so it starts at 0 until set.
    @Updatable
    private int inventoryPeriodDays;
    /**
     * Наименование продукта на английском языке.
     */
    @Updatable
    @Nullable
    @XmlElement
    private String nameEnglish;

    /**
     * Полное название продукта на английском языке (без сокращений).
     */
    @Updatable
    @Nullable
    @XmlElement
    private String fullNameEnglish;

    /**
     * Описание продукта на английском языке.
     */
    @Updatable
    @Nullable
    @XmlElement
    private String descriptionEnglish;

    /**
     * Флаг, указывающий доступно ли блюдо в меню (по умолчанию).
     */
    @OldName("includedInMenu")
    @Updatable
    @DefaultBool(false)
    private boolean defaultIncludedInMenu = false;

    /**
     * Тип продукта.
     */
    @XmlElement
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductType type;
    /**
     * Вес единицы продукта (масса нетто одной единицы продукта, кг), инвариант - для основной единицы измерения
     * значение равно 1.
     */
    @Updatable
    @NotNull
    @DefaultNumber(1)
    @org.jetbrains.annotations.NotNull
    private BigDecimal unitWeight = BigDecimal.ONE;

    /**
     * Объем (вместимость единицы продукта).
     */
    @Updatable
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal unitCapacity = BigDecimal.ZERO;

    /**
     * Вычислять массу штуки на лету или использовать заданный вес.
     */
    @Updatable
    @DefaultBool(true)
    private boolean isCalculateUnitWeight = true;

    /**
     * Признак, что сборочные карты не загружаются в резервную базу.
     */
    @Updatable
    @Deprecated
    private boolean notLoadAsemblyChartsToBackupDB = false;

    /**
     * Тип продукта для приготовления
     */
    @Updatable
    @Nullable
    private ProductTypeForCooking productTypeForCooking;

    /**
     * Вид приготовления
     */
    @Updatable
    @Nullable
    private CookingType cookingType;

    /**
     * Параметры питания блюд
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<NutritionValue> nutritionValues = new ArrayList<>();

    // When true, validateNutritionValue reports an error unless the product's type may have
    // assembly charts.
    @Updatable
    @DefaultBool(false)
    private boolean isNutritionValueAutoCalculated = false;

    /**
     * Изображения
     */
    @Updatable
    private List<ProductImage> images;
    /**
     * Флаг о том, что блюдо включено в "блюда дня"
     */
    @Updatable
    @DefaultBool(false)
    private boolean isDishOfDay;

    // Product-level default for the flyer program flag. isFlyerProgram(department) returns it only
    // when no price list item exists for that department.
    @Updatable
    @DefaultBool(false)
    private boolean isFlyerProgram;
    /**
     * Флаг о том, продукт можно приобрести на кассе
     */
    @Updatable
    @DefaultBool(false)
    private boolean canBuyFromCashdesk;

    /**
     * Флаг о том, что услуга не учитывается в "Движении услуг на складе".
     */
    @Updatable
    @DefaultBool(false)
    @ConverterProperties(createField = true, createGetter = false, createSetter = false)
    private boolean isNotInStoreMovement;

    /**
     * Поставщик, который выставляет счет по данной услуге
     */
    @Updatable
    @DefaultNull
    @Nullable
    private User invoiceSupplier;

    /**
     * Флаг о возможности печати этого продукта в пречеке
     */
    @Updatable
    @DefaultBool(true)
    @XmlElement
    private boolean prechequePrintable = true;

    /**
     * Флаг о возможности печати этого продукта в чеке
     */
    @Updatable
    @DefaultBool(true)
    @XmlElement
    private boolean chequePrintable = true;

    /**
     * Использовать серийные номера и срок реализации при инвентаризации в
     * режиме остатков.
     */
    @Updatable
    @DefaultBool(false)
    private boolean useBalanceForInventory = false;

    /**
     * Использовать серийные номера и срок реализации при продажах
     */
    @Updatable
    @DefaultBool(false)
    @XmlElement
    private boolean useBalanceForSell = false;

    /**
     * Использовать диапазоны для накладных
     */
    @Updatable
    @DefaultBool(false)
    private boolean useRangeForInvoices = false;

    // Flag read by isTimePayProduct. Its setter assigns without calling updating() or update().
    @Updatable
    @DefaultBool(false)
    private boolean isTimePayProduct = false;

    /**
     * Баркоды.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Map<String, BarcodeContainer> barcodes;

    // Nullable Long with no default value. setExpirationDate changes it inside an
    // updating()/update() pair.
    @Updatable
    @DefaultNull
    @Nullable
    private Long expirationDate;

    /**
     * Дата последнего изменения сборочных карт продукта.
     */
    @DefaultNull
    @Nullable
    private Date assemblyChartModified;

    /**
     * Флаг, указывающий, что продукт готовится вместе с основным блюдом. Если флаг снят, должно быть задано
     * место приготовления.
     */
    @Updatable
    @DefaultBool(true)
    private boolean cookWithMainDish = true;

    /**
     * Источник суб-номенклатуры
     */
    @Updatable
    @DefaultNull
    private SourceNature sourceNature;

    // Null until setRateSchedule assigns a value, and getRateSchedule returns it unchanged, so
    // callers must handle null.
    @Updatable
    @DefaultNull
    private RateSchedule rateSchedule = null;

    @Updatable
    @DefaultBool(false)
    private boolean relativeRateSchedule = false;

    /**
     * Минимальное кол-во минут для продажи услуги
     */
    @Updatable
    @Nullable
    @DefaultNull
    private Integer minimumTimePayProductDurationMinutes;

    /**
     * Шаг длительности услуги в минутах
     */
    @Updatable
    @DefaultNumber(1)
    private int timePayProductDurationStepMinutes = 1;

    /**
     * Флаг печати блюда при добавлении.
     */
    @Updatable
    @DefaultBool(false)
    private boolean printOnAdd = false;

    /**
     * Процент потерь в холодном цеху.
     */
    @Updatable
    @DefaultNumber(0)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Decimal coldLossPercent = Decimal.ZERO;

    /**
     * Процент потерь в горячем цеху.
     */
    @Updatable
    @DefaultNumber(0)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Decimal hotLossPercent = Decimal.ZERO;

    /**
     * Если true - количество не зависит от количества родительского блюда/модификатора.
     */
    @Updatable
    @DefaultBool(false)
    private boolean amountIndependentOfParentAmount = false;

    /**
     * Название блюда для кухни.
     */
    @Updatable
    @Nullable
    @DefaultNull
    @XmlElement
    private String nameKitchen;

    /**
     * Время приготовления в нормальном режиме.
     */
    @Updatable
    @Nullable
    @DefaultNull
    private Long cookingTimeNormal;

    /**
     * Время приготовления в часы пик.
     */
    @Updatable
    @Nullable
    @DefaultNull
    private Long cookingTimePeak;

    /**
     * Использовать время приготовления по умолчанию.
     */
    @Updatable
    @DefaultBool(true)
    private boolean useDefaultCookingTime = true;

    /**
     * Флаг можно ли задавать цену блюда вручную.
     */
    @Updatable
    @DefaultBool(false)
    private boolean canSetOpenPrice = false;

    /**
     * Флаг можно ли менять количество приготавливаемого блюда.
     */
    @Updatable
    @DefaultBool(false)
    private boolean canChangeAmountCookedDish = false;

    /**
     * Группы аллергенов блюда\продукта
     */
    @XmlElement
    @Updatable
    @Nullable
    private Set<AllergenGroup> allergenGroups;

    /**
     * Теги блюда
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<ProductTag> productTags;

    /**
     * Категория блюда
     */
    @XmlElement
    @Updatable
    @XmlIDREF
    @Nullable
    private ProductItemCategory itemCategory;

    /**
     * Тип передачи блюда
     */
    @XmlElement
    @Updatable
    @Nullable
    private ProductTransferType transferType;

    /**
     * Крепость алкогольного напитка
     */
    @Updatable
    @DefaultNumber(0)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Decimal percentageOfAlcohol = Decimal.ZERO;

    /**
     * Применима ли крепость к продукту
     */
    @DefaultBool(false)
    @Updatable
    private boolean isPercentageOfAlcoholApplicable = false;

    /**
     * Набор выключенных у продукта полей
     */
    @DefaultNull
    @Updatable
    @Nullable
    private Set<ProductDisabledField> disabledFields;

    // Font color reported by getDefaultFontColor: all three channels are zero, which is black.
    private static final RGBColor DEFAULT_FONT_COLOR = new RGBColor(0x00, 0x00, 0x00);
    // Background color reported by getDefaultColor: all three channels are set to 0xAA, a mid
    // grey.
    private static final RGBColor DEFAULT_COLOR = new RGBColor(0xAA, 0xAA, 0xAA);

    // Argument-free constructor for the persistence layer. It leaves type null, so type-dependent
    // calls such as isAccountable, mayHaveAssemblyCharts and toStringOverride throw
    // NullPointerException until the loader fills the field in.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Product() {
        this.type = null;
    }

    // Builds a product around a caller-supplied id and, unlike the constructor without an id, does
    // not call save(). The code starts as an empty string, and unit weight is calculated on the
    // fly by default.
    public Product(Guid id, @org.jetbrains.annotations.NotNull ProductType type, String name,
                   @org.jetbrains.annotations.NotNull MeasureUnit mainUnit, String num) {
        super(id, name);
        this.type = type;
        this.mainUnit = mainUnit;
        this.num = num;
        this.code = "";
        this.isCalculateUnitWeight = true;
    }

    // Lets the superclass create the identity from the name and fills every required field before
    // calling save(). Because of this order, the saved state already contains the type, main unit,
    // number and empty code.
    public Product(@org.jetbrains.annotations.NotNull ProductType type, String name,
                   @org.jetbrains.annotations.NotNull MeasureUnit mainUnit, String num) {
        super(name);
        this.type = type;
        this.mainUnit = mainUnit;
        this.num = num;
        this.code = "";
        this.isCalculateUnitWeight = true;

        save();
    }

    // The constructor has already saved the product. The price, place type and menu flag below are
    // then written straight to the fields, not through the setters, so no updating()/update() pair
    // runs for them.
    public static Product createDish(String name, @org.jetbrains.annotations.NotNull MeasureUnit mainUnit, String num,
                                     BigDecimal defaultSalesPrice,
                                     CookingPlaceType placeType) {
        Product p = new Product(ProductType.DISH, name, mainUnit, num);
        p.defaultSalePrice = defaultSalesPrice;
        p.placeType = placeType;
        p.defaultIncludedInMenu = true;
        return p;
    }

    // Prepared products stay out of the menu by default. The flag is set explicitly even though
    // the field already defaults to false.
    public static Product createPrepared(String name, MeasureUnit mainUnit, String num) {
        Product p = new Product(ProductType.PREPARED, name, mainUnit, num);
        p.defaultIncludedInMenu = false;
        return p;
    }

    // Goods keep the field defaults, so they are not in the menu and have a zero default sale
    // price.
    public static Product createAccountable(String name, MeasureUnit mainUnit, String num) {
        return new Product(ProductType.GOODS, name, mainUnit, num);
    }

    // Adds, to the image ids gathered by the superclass, the ids parsed from each ProductImage.
    // The images list may be null, and images from which SavedImageUtil extracts no id are
    // skipped.
    @Override
    public Set<Guid> getImageIds() {
        Set<Guid> result = super.getImageIds();
        if (images != null) {
            images.forEach(productImage -> {
                Guid imageId = SavedImageUtil.extractImageId(productImage.getImage());
                if (imageId != null) {
                    result.add(imageId);
                }
            });
        }
        return result;
    }

    @Nullable
    public String getGtin() {
        return gtin;
    }

    public void setGtin(@Nullable String gtin) {
        this.gtin = gtin;
    }

    @Nullable
    public Long getExpirationDate() {
        return expirationDate;
    }

    // updating() runs before the field changes and update() after it; every tracked setter in this
    // class follows this order.
    public void setExpirationDate(@Nullable Long expirationDate) {
        updating();
        this.expirationDate = expirationDate;
        update();
    }

    public int getInventoryPeriodDays() {
        return inventoryPeriodDays;
    }

    public void setInventoryPeriodDays(int inventoryPeriodDays) {
        updating();
        this.inventoryPeriodDays = inventoryPeriodDays;
        update();
    }

    /**
     * @return - учитываемый или нет
     */
    public boolean isAccountable() {
        // Delegates to the product type, so the answer changes whenever setType changes the type.
        return type.isAccountable();
    }

    /**
     * Расфасовки данного продукта.
     *
     * @return расфасовки
     */
    @org.jetbrains.annotations.NotNull
    public List<Container> getContainers() {
        // Returns the live list, not a copy, so changes made through it skip the
        // updating()/update() pair that addContainer and setContainers perform.
        return containers;
    }

    /**
     * Установка расфасовок данного продукта
     */
    public void setContainers(@org.jetbrains.annotations.NotNull List<Container> containers) {
        updating();
        this.containers = containers;
        update();
    }

    public @Nullable
    ProductScale getProductScaleActive() {
        // When a modifier schema is attached, the schema's scale is used even if it is null; the
        // product's own productScale applies only when there is no schema. Example: a schema with
        // scale S returns S, and no schema returns productScale.
        return getModifierSchema() == null ? productScale : getModifierSchema().getProductScale();
    }

    public @Nullable
    ProductScale getProductScale() {
        return productScale;
    }

    public void setProductScale(@Nullable ProductScale productScale) {
        // The scale, size factor and disabled-size setters assign directly, without updating() or
        // update().
        this.productScale = productScale;
    }

    public @Nullable
    ProductSizeFactors getProductSizeFactors() {
        return productSizeFactors;
    }

    public void setProductSizeFactors(@Nullable ProductSizeFactors productSizeFactors) {
        this.productSizeFactors = productSizeFactors;
    }

    public @Nullable
    Set<Guid> getDisabledProductSizes() {
        return disabledProductSizes;
    }

    public void setDisabledProductSizes(@Nullable Set<Guid> disabledProductSizes) {
        this.disabledProductSizes = disabledProductSizes;
    }

    /**
     * @return Полное название продукта на английском языке
     */
    @Nullable
    public String getFullNameEnglish() {
        return fullNameEnglish;
    }

    public void setUseBalanceForSell(boolean useBalanceForSell) {
        updating();
        this.useBalanceForSell = useBalanceForSell;
        update();
    }

    public boolean isUseBalanceForSell() {
        return useBalanceForSell;
    }

    public void setFullNameEnglish(@Nullable String fullNameEnglish) {
        updating();
        this.fullNameEnglish = fullNameEnglish;
        update();
    }

    public @Nullable
    Set<RestaurantSection> getExcludedSections() {
        // Callers get either null or a read-only wrapper, so modifying the set through this getter
        // throws UnsupportedOperationException.
        return this.excludedSections == null ? null :
                Collections.unmodifiableSet(this.excludedSections);
    }

    public void setExcludedSections(@Nullable Set<RestaurantSection> excludedSections) {
        updating();
        this.excludedSections = excludedSections;
        update();
    }

    /**
     * Геттер возвращает дефолтовую цену из свойства продукта, а не реальную цену для данного заведения.
     *
     * @return цена по умолчанию
     */
    public BigDecimal getDefaultSalePrice() {
        return defaultSalePrice;
    }

    public void setDefaultSalePrice(BigDecimal defaultSalePrice) {
        updating();
        this.defaultSalePrice = defaultSalePrice;
        update();
    }

    private @Nullable
    PriceListItem getPriceListItemFor(@Nullable DepartmentEntity department) {
        // Runs the lookup inside a transaction obtained from the EntityManager service, so it can
        // be called from code that holds no transaction.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() ->
                getPriceListItemForNotTransacted(department));
    }

    /**
     * Метод должен вызываться в транзакции
     *
     * @param department - заведение
     * @return - элемент прайс-листа
     */
    private @Nullable
    PriceListItem getPriceListItemForNotTransacted(@Nullable DepartmentEntity department) {
        // Only a Department gets a price list lookup. Null or any other DepartmentEntity yields
        // null, which sends every caller to the product defaults. The item is keyed by this
        // product and the department and chosen for the terminal session's operation date.
        if (department instanceof Department) {
            return PriceListTable.getInstance().getByDate(
                    new PriceListItemKey(this, department),
                    TerminalSessionImpl.getOpDate());
        } else {
            return null;
        }
    }

    /**
     * Возвратить цену данного продукта для данного заведения.
     */
    public BigDecimal getSalePrice(@Nullable DepartmentEntity department) {
        // Transaction-wrapped variant. Use getSalePriceNotTransacted when a transaction is already
        // open.
        return getSalePriceImpl(department, this::getPriceListItemFor);
    }

    /**
     * Возвратить цену данного продукта для данного заведения.
     */
    public BigDecimal getSalePriceNotTransacted(DepartmentEntity department) {
        // Needs a surrounding transaction, because it performs the lookup without opening one.
        return getSalePriceImpl(department, this::getPriceListItemForNotTransacted);
    }

    private BigDecimal getSalePriceImpl(
            @Nullable DepartmentEntity department,
            @org.jetbrains.annotations.NotNull Function<DepartmentEntity, PriceListItem> getPriceListItemFor) {
        // Starts from the product default, lets an existing price list item override it, then maps
        // null to zero. Example: a default of 150 with an item priced 180 gives 180, and no item
        // gives 150. An item whose price is null gives 0, not 150, and a null default with no item
        // also gives 0.
        BigDecimal price = getDefaultSalePrice();
        PriceListItem priceListItem = getPriceListItemFor.apply(department);
        if (priceListItem != null) {
            price = priceListItem.getPrice();
        }
        if (price == null) {
            price = BigDecimal.ZERO;
        }
        return price;
    }

    @Nullable
    public TaxCategory getTaxCategoryFromPriceListOrDefault(@Nullable DepartmentEntity department,
                                                            boolean isTaxCategoryFromPriceListLicensed) {
        // With the licence flag set, the price list item's switchable tax category is consulted,
        // and the product's own tax category is the fallback passed to getOrElse. Without the
        // flag, the price list is ignored entirely.
        if (isTaxCategoryFromPriceListLicensed) {
            return getTaxCategorySwitchableFromPriceList(department).getOrElse(getTaxCategory());
        } else {
            return getTaxCategory();
        }
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<TaxCategory> getTaxCategorySwitchableFromPriceList(@Nullable DepartmentEntity department) {
        PriceListItem priceListItem = getPriceListItemFor(department);
        // A missing price list item becomes CachedSwitchable.disabled(null) rather than null, so
        // callers can always call getOrElse on the result.
        return priceListItem == null ? CachedSwitchable.disabled(null) : priceListItem.getTaxCategory();
    }

    /**
     * Сумма поступлений; если она не задана, возвращается цена продажи в заведении РМС.
     */
    public BigDecimal getReceiptsSum() {
        // The replication service is looked up on every call, even when receiptsSum is set. The
        // fallback is the sale price for the department that ReplicationDao reports as the RMS
        // department, resolved through the transacted lookup.
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        return receiptsSum != null ? receiptsSum : getSalePrice(dao.getRmsDepartment());
    }

    public void setReceiptsSum(@Nullable BigDecimal receiptsSum) {
        updating();
        this.receiptsSum = receiptsSum;
        update();
    }

    /**
     * Возвратить тип приготовления данного продукта.
     */
    @Nullable
    public CookingPlaceType getCookingPlaceType() {
        return placeType;
    }

    public void addUnit(@org.jetbrains.annotations.NotNull MeasureUnit unit,
                        @org.jetbrains.annotations.NotNull BigDecimal multiplier) {
        updating();
        // Map.put replaces the multiplier of a unit already present, so adding the same unit twice
        // keeps only the last multiplier.
        additionalUnits.put(unit, multiplier);
        update();
    }

    /**
     * Доступно ли блюдо в меню по умолчанию.
     */
    public boolean isDefaultIncludedInMenu() {
        return defaultIncludedInMenu;
    }


    public void setDefaultIncludedInMenu(boolean includedInMenu) {
        updating();
        this.defaultIncludedInMenu = includedInMenu;
        update();
    }

    /**
     * Доступно ли блюдо в меню в данном заведении.
     */
    public boolean isIncludedInMenu(@Nullable DepartmentEntity department) {
        PriceListItem priceListItem = getPriceListItemFor(department);
        // An existing price list item decides on its own, even when it excludes a product whose
        // default is to appear in the menu.
        if (priceListItem != null) {
            return priceListItem.isIncluded();
        }
        return isDefaultIncludedInMenu();
    }

    /**
     * Возвращает дополнительные единицы измерения продукта.
     */
    public Map<MeasureUnit, BigDecimal> getAdditionalUnits() {
        // Read-only view; addUnit is the way to add a unit.
        return Collections.unmodifiableMap(additionalUnits);
    }

    /**
     * @return Наименование продукта на английском языке.
     */
    @Nullable
    public String getNameEnglish() {
        return nameEnglish;
    }

    public void setNameEnglish(@Nullable String nameEnglish) {
        // The English name, full name and English description setters assign directly, without
        // updating() or update().
        this.nameEnglish = nameEnglish;
    }

    /**
     * @return Полное название продукта
     */
    @Nullable
    public String getFullName() {
        return fullName;
    }


    public void setFullName(@Nullable String fullName) {
        this.fullName = fullName;
    }

    /**
     * @return Описание продукта на английском языке.
     */
    @Nullable
    public String getDescriptionEnglish() {
        return descriptionEnglish;
    }

    public void setDescriptionEnglish(@Nullable String descriptionEnglish) {
        this.descriptionEnglish = descriptionEnglish;
    }

    /**
     * Единица измерения продукта.
     */
    @org.jetbrains.annotations.NotNull
    public MeasureUnit getMainUnit() {
        if (this.mainUnit == null) {
            // Fails fast with the product id instead of returning null. A null main unit can occur
            // on an instance built by the argument-free constructor before its fields are loaded.
            throw new IllegalStateException("method Product.getMainUnit must not return null: " + this.getId());
        }
        return mainUnit;
    }

    /**
     * Переводит количество в основных единицах продукта в количество в данных единицах для данного продукта.
     *
     * @throws RestoException если единица измерения не поддерживается продуктом
     */
    public BigDecimal getAmountInUnit(final BigDecimal amountInMain, final MeasureUnit unit) {
        // The main unit is matched by reference, and in that case the amount is returned
        // unchanged. Otherwise the amount is multiplied by the unit's multiplier from
        // additionalUnits. Example: 2 in the main unit with a multiplier of 1000 gives 2000. A
        // unit that is neither the main unit nor an additional unit raises RestoException.
        if (unit == this.mainUnit) return amountInMain;
        final BigDecimal multiplier = additionalUnits.get(unit);
        if (multiplier == null) {
            throw RestoException.format("Unit is not supported for product %s: %s", this, unit);
        }
        return amountInMain.multiply(multiplier);
    }

    @Override
    protected String toStringOverride() {
        // Produces the name followed by the type constant in parentheses, for example "Soup
        // (DISH)".
        return getName() + " (" + type.name() + ')';
    }

    /**
     * Возвращает приблизительную закупочную цену 1 ед. продукта.
     */
    public BigDecimal getEstimatedPurchasePrice() {
        return estimatedPurchasePrice;
    }

    /**
     * Устанавливает приблизительную закупочную цену 1 ед. продукта.
     */
    public void setEstimatedPurchasePrice(BigDecimal estimatedPurchasePrice) {
        updating();
        this.estimatedPurchasePrice = estimatedPurchasePrice;
        update();
    }

    /**
     * Возвращает тип приготовления.
     */
    @Nullable
    public CookingPlaceType getPlaceType() {
        return placeType;
    }

    /**
     * Возвращает тип продукта.
     */
    @org.jetbrains.annotations.NotNull
    public ProductType getType() {
        return type;
    }

    /**
     * Устанавливает основную единицу измерения.
     */
    public void setMainUnit(@org.jetbrains.annotations.NotNull MeasureUnit mainUnit) {
        updating();
        this.mainUnit = mainUnit;
        update();
    }

    @Deprecated
    public void setMainUnitIfNull(@org.jetbrains.annotations.NotNull MeasureUnit newMainUnit) {
        // Only fills in a missing main unit. An existing one is left untouched, and no update
        // happens.
        if (this.mainUnit == null)
            this.setMainUnit(newMainUnit);
    }

    /**
     * Устнавливает тип приготовления.
     */
    public void setPlaceType(@Nullable CookingPlaceType placeType) {
        updating();
        this.placeType = placeType;
        update();
    }

    /**
     * Устанавливает тип продукта.
     */
    public void setType(@org.jetbrains.annotations.NotNull ProductType type) {
        updating();
        this.type = type;
        update();
    }

    /**
     * @return Вес единицы продукта (масса нетто одной единицы продукта, кг); для основной единицы измерения
     * всегда равен 1
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getUnitWeight() {
        // Enforces the field's invariant at read time. If the main unit reports isMainUnit() and
        // the stored weight is not numerically equal to 1, the getter throws instead of returning
        // the value. validate reports the same condition as an error.
        if (mainUnit.isMainUnit() && !DecimalUtils.areEqual(BigDecimal.ONE, unitWeight)) {
            throw Exceptions.illegalState("Unit weight must be '1' for product %s", this);
        }
        return unitWeight;
    }

    /**
     * @param unitWeight Вес единицы продукта (масса нетто одной единицы продукта, кг)
     */
    public void setUnitWeight(@org.jetbrains.annotations.NotNull BigDecimal unitWeight) {
        updating();
        this.unitWeight = unitWeight;
        update();
    }

    /**
     * @return Объем единицы продукта (вместимость единицы продукта)
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getUnitCapacity() {
        return unitCapacity;
    }

    /**
     * @return Объем единицы продукта (вместимость единицы продукта). Возвращает 1 для продуктов с единицей измерения "литр".
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getUnitCapacityEffective() {
        // For liters the effective capacity is always 1, whatever unitCapacity holds; the system
        // name is compared case-insensitively with the LT constant's name. Every other unit
        // returns the stored capacity.
        if (SystemMeasureUnit.LT.name().equalsIgnoreCase(getMainUnit().getSystemName()))
            return BigDecimal.ONE;
        return getUnitCapacity();
    }

    /**
     * @param unitCapacity Объем единицы продукта (вместимость единицы продукта)
     */
    public void setUnitCapacity(@org.jetbrains.annotations.NotNull BigDecimal unitCapacity) {
        updating();
        this.unitCapacity = unitCapacity;
        update();
    }

    @Deprecated
    public boolean isNotLoadAsemblyChartsToBackupDB() {
        return notLoadAsemblyChartsToBackupDB;
    }

    @Deprecated
    public void setNotLoadAsemblyChartsToBackupDB(boolean notLoadAsemblyChartsToBackupDB) {
        updating();
        this.notLoadAsemblyChartsToBackupDB = notLoadAsemblyChartsToBackupDB;
        update();
    }

    /**
     * @return Тип продукта для приготовления.
     */
    @Nullable
    public ProductTypeForCooking getProductTypeForCooking() {
        return productTypeForCooking;
    }


    public void setProductTypeForCooking(@Nullable ProductTypeForCooking productTypeForCooking) {
        updating();
        this.productTypeForCooking = productTypeForCooking;
        update();
    }

    /**
     * @return Вид приготовления.
     */
    @Nullable
    public CookingType getCookingType() {
        return cookingType;
    }

    public void setCookingType(@Nullable CookingType cookingType) {
        updating();
        this.cookingType = cookingType;
        update();
    }

    /**
     * @return Список значений калорийности блюда (блюд), в расчете на единицу измерения, для различных размеров порции
     */
    @org.jetbrains.annotations.NotNull
    public List<NutritionValue> getNutritionValues() {
        // Read-only view; replace the whole list with setNutritionValues.
        return Collections.unmodifiableList(nutritionValues);
    }

    public void setNutritionValues(@org.jetbrains.annotations.NotNull List<NutritionValue> nutritionValues) {
        updating();
        this.nutritionValues = nutritionValues;
        update();
    }

    /**
     * @return Значение калорийности на базовую единицу измерения без учета размера порции
     */
    @org.jetbrains.annotations.NotNull
    public NutritionValue getMainNutritionValue() {
        // With no values at all, the result is NutritionValue.ZERO straight away. Otherwise
        // ProductHelper.tryFindNutritionValue is called with null for both its second and third
        // arguments. If that finds nothing, it is called again with the default size of the active
        // scale. ZERO is returned when neither search succeeds or there is no active scale or
        // default size.
        if (nutritionValues.isEmpty()) {
            return NutritionValue.ZERO;
        }
        NutritionValue mainValue = ProductHelper.tryFindNutritionValue(this, null, null);
        if (mainValue == null) {
            ProductSize defaultProductSize = getProductScaleActive() == null ? null
                    : getProductScaleActive().getDefaultProductSize();
            if (defaultProductSize != null) {
                mainValue = ProductHelper.tryFindNutritionValue(this, null, defaultProductSize);
            }
        }
        return mainValue == null ? NutritionValue.ZERO : mainValue;
    }

    public boolean isNutritionValueAutoCalculated() {
        return isNutritionValueAutoCalculated;
    }

    public void setNutritionValueAutoCalculated(boolean nutritionValueAutoCalculated) {
        updating();
        isNutritionValueAutoCalculated = nutritionValueAutoCalculated;
        update();
    }

    /**
     * @return изображения продукта
     */
    public List<ProductImage> getImages() {
        return images;
    }

    // Assigns directly. getImageIds reads this list and accepts null.
    public void setImages(List<ProductImage> images) {
        this.images = images;
    }

    /**
     * Метод предоставляет информацию включено ли блюдо в "блюда дня" для заданного департамента
     *
     * @param department для которого запрашивается информация (обычно заведение)
     * @return true, если блюдо включено в список "блюд дня"
     */
    public boolean isDishOfDay(DepartmentEntity department) {
        // The flag is boxed so that a null from the price list item can be detected and turned
        // into false. An item overrides the product flag in either direction; without an item, the
        // product flag is returned.
        Boolean dishOfDay = this.isDishOfDay;
        PriceListItem priceListItem = getPriceListItemFor(department);
        if (priceListItem != null) {
            dishOfDay = priceListItem.isDishOfDay();
        }
        if (dishOfDay == null) {
            dishOfDay = false;
        }
        return dishOfDay;

    }

    public boolean isDishOfDay() {
        return isDishOfDay;
    }

    public void setDishOfDay(boolean dishOfDay) {
        updating();
        this.isDishOfDay = dishOfDay;
        update();
    }

    public void setFlyerProgram(boolean flyerProgram) {
        updating();
        this.isFlyerProgram = flyerProgram;
        update();
    }

    /**
     * Метод предоставляет информацию об участии продукта в акционной программе для указанного департамента
     *
     * @param department для которого запрашивается информация (обычно заведение)
     * @return true, если продукт находится в списке "индивидуальная акционная программа"
     */
    public boolean isFlyerProgram(DepartmentEntity department) {
        PriceListItem priceListItem = getPriceListItemFor(department);
        // An existing price list item decides; otherwise the product-level flag applies.
        return priceListItem != null ? priceListItem.isFlyerProgram() : isFlyerProgram;
    }

    /**
     * Метод, возвращающий значение участия продукта в индивидуальной акционной программе
     *
     * @return true, если продукт находится в списке "индивидуальная акция"
     */
    public boolean isFlyerProgram() {
        return isFlyerProgram;
    }

    public void setCanBuyFromCashdesk(boolean canBuyFromCashdesk) {
        updating();
        this.canBuyFromCashdesk = canBuyFromCashdesk;
        update();
    }

    /**
     * @return Флаг о том, продукт можно приобрести на кассе
     */
    public boolean isCanBuyFromCashdesk() {
        return canBuyFromCashdesk;
    }


    public void setInvoiceSupplier(@Nullable User invoiceSupplier) {
        updating();
        this.invoiceSupplier = invoiceSupplier;
        update();
    }

    // May return null, since the field has no default.
    public User getInvoiceSupplier() {
        return invoiceSupplier;
    }

    public boolean isPrechequePrintable() {
        // Only modifiers honour the stored flag; every other product type is always printable on
        // the pre-cheque. Example: a DISH with prechequePrintable set to false still returns true.
        if (getType() == ProductType.MODIFIER) {
            return prechequePrintable;
        }
        return true;
    }

    public void setPrechequePrintable(boolean prechequePrintable) {
        this.prechequePrintable = prechequePrintable;
    }

    public boolean isChequePrintable() {
        // Same rule as the pre-cheque flag: anything that is not a modifier always returns true.
        if (getType() == ProductType.MODIFIER) {
            return chequePrintable;
        }
        return true;
    }

    public void setChequePrintable(boolean chequePrintable) {
        this.chequePrintable = chequePrintable;
    }

    @Override
    protected RGBColor getDefaultColor() {
        return DEFAULT_COLOR;
    }

    @Override
    protected RGBColor getDefaultFontColor() {
        return DEFAULT_FONT_COLOR;
    }

    @Override
    public List<ChoiceBinding> getModifiers() {
        // Modifiers get a fresh empty list. For dishes, group bindings are always kept, while
        // single bindings are kept only when the bound product is a DISH or MODIFIER; a GOODS
        // product bound as a single modifier is therefore dropped. Other types use the superclass
        // list unchanged.
        if (getType() == ProductType.MODIFIER) {
            return new ArrayList<>();
        }
        if (getType() == ProductType.DISH) {
            ArrayList<ChoiceBinding> modifiers = new ArrayList<>();
            for (ChoiceBinding binding : super.getAllModifiers()) {
                if ((binding.isSingleModifier() && canBeModifier(((Product) binding.getModifier())))
                        || binding.isGroupModifier()) {
                    modifiers.add(binding);
                }
            }
            return modifiers;
        }
        return super.getModifiers();
    }

    public boolean containsModifier(Product modifier) {
        // Searches every binding from getAllModifiers, not the filtered getModifiers list, and
        // matches the product by reference.
        List<ChoiceBinding> modifiers = getAllModifiers();
        if (modifiers.isEmpty()) return false;
        for (ChoiceBinding item : modifiers) {
            if (item.getModifier() == modifier) {
                return true;
            }
        }
        return false;
    }

    private static boolean canBeModifier(@org.jetbrains.annotations.NotNull Product product) {
        return product.getType() == ProductType.DISH || product.getType() == ProductType.MODIFIER;
    }

    @Nullable
    public ChoiceBinding findModifier(@org.jetbrains.annotations.NotNull ProductTreeEntity entity) {
        // When a modifier schema is present, its bindings replace the product's own as the search
        // space. The first binding whose modifier equals the entity wins, and null means no match.
        List<ChoiceBinding> choiceBindings = getModifierSchema() != null ? getModifierSchema().getModifiers() : getModifiers();

        for (ChoiceBinding choiceBinding : choiceBindings) {
            if (entity.equals(choiceBinding.getModifier())) {
                return choiceBinding;
            }
        }

        return null;
    }

    public boolean isTimePayProduct() {
        return isTimePayProduct;
    }

    // Assigns directly, without updating() or update(). The barcode, cook-with-main-dish,
    // print-on-add and amount-independence setters below do the same.
    public void setTimePayProduct(boolean timePayProduct) {
        isTimePayProduct = timePayProduct;
    }

    @Nullable
    public Map<String, BarcodeContainer> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(@Nullable Map<String, BarcodeContainer> barcodes) {
        this.barcodes = barcodes;
    }

    public boolean isCookWithMainDish() {
        return cookWithMainDish;
    }

    public void setCookWithMainDish(boolean cookWithMainDish) {
        this.cookWithMainDish = cookWithMainDish;
    }

    public RateSchedule getRateSchedule() {
        return rateSchedule;
    }

    // Unlike the neighbouring plain setters, this one is tracked through updating() and update().
    public void setRateSchedule(RateSchedule rateSchedule) {
        updating();
        this.rateSchedule = rateSchedule;
        update();
    }


    public boolean isPrintOnAdd() {
        return printOnAdd;
    }

    public void setPrintOnAdd(boolean printOnAdd) {
        this.printOnAdd = printOnAdd;
    }

    public boolean isAmountIndependentOfParentAmount() {
        return amountIndependentOfParentAmount;
    }

    public void setAmountIndependentOfParentAmount(boolean amountIndependentOfParentAmount) {
        this.amountIndependentOfParentAmount = amountIndependentOfParentAmount;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        super.validate(validationInfo);
        // OUTER products are exempt from this check. Any other product not cooked with the main
        // dish must have a place type, as the comment on cookWithMainDish states.
        if (getType() != ProductType.OUTER && !isCookWithMainDish() && getPlaceType() == null) {
            validationInfo.error("placeType must be specified when cookWithMainDish is false.", null);
        }
        // Same unit weight invariant that getUnitWeight enforces by throwing.
        if (mainUnit.isMainUnit() && !DecimalUtils.areEqual(BigDecimal.ONE, unitWeight)) {
            validationInfo.error("Unit weight must be 1: " + unitWeight, null);
        }
        // For liter-based products, a capacity other than 1 is only logged at debug level and
        // never reported as an error. getUnitCapacityEffective returns 1 for liters regardless.
        if (SystemMeasureUnit.LT.name().equalsIgnoreCase(mainUnit.getSystemName())
                && !DecimalUtils.areEqual(BigDecimal.ONE, unitCapacity) && LOG.isDebugEnabled()) {
            LOG.debug("Unit capacity must be 1.000 for measureUnit=lt: " + unitCapacity);
        }
        // hasText rejects null, empty and whitespace-only names.
        if (!StringUtils.hasText(getName())) {
            validationInfo.error("product name should not be null or empty");
        }

        // Nutrition checks run last and add their own errors. No earlier check stops validation,
        // so one call can collect several errors.
        validateNutritionValue(validationInfo);
    }

    private void validateNutritionValue(@org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        //если для пищеобъекта невозможно наличие сборочных карт
        if (!mayHaveAssemblyCharts()) {
            if (isNutritionValueAutoCalculated) {
                validationInfo.error("NutritionValue can't be auto calculated for product without assembly chart: " +
                        "type=" + getType() + ", isNutritionValueAutoCalculated=" + isNutritionValueAutoCalculated);
            }
            if (nutritionValues.size() > 1) {
                validationInfo.error("Product without assembly chart must have single NutritionValue" +
                        "type=" + getType() + ", nutritionValues=" + nutritionValues);
            }
            nutritionValues.forEach(nutritionValue -> {
                //Значения питания не должны быть привязаны к заведениям или размеру порции
                if (nutritionValue.getDepartments() != null || nutritionValue.getProductSize() != null) {
                    validationInfo.error("Product without assembly chart must not have NutritionValue" +
                            " with versions" +
                            "type=" + getType() + ", NutritionValue=" + nutritionValue);
                }
            });
        }

        //Питательная ценность количественно не должна быть меньше нуля
        List<String> valueLessThanZeroMessages = new ArrayList<>();
        // Each negative energy, fiber, fat or carbohydrate amount adds a message. All of them end
        // up in a single error joined by commas, not one error per value.
        for (NutritionValue value : nutritionValues) {
            if (value.getEnergyAmount().compareTo(BigDecimal.ZERO) < 0) {
                valueLessThanZeroMessages.add("Energy amount is less than 0, value=" + value);
            }
            if (value.getFiberAmount().compareTo(BigDecimal.ZERO) < 0) {
                valueLessThanZeroMessages.add("Fiber amount is less than 0, value=" + value);
            }
            if (value.getFatAmount().compareTo(BigDecimal.ZERO) < 0) {
                valueLessThanZeroMessages.add("Fat amount is less than 0, value=" + value);
            }
            if (value.getCarbohydrateAmount().compareTo(BigDecimal.ZERO) < 0) {
                valueLessThanZeroMessages.add("Carbohydrate amount is less than 0, value=" + value);
            }
        }
        if (!valueLessThanZeroMessages.isEmpty()) {
            validationInfo.error(String.join(", ", valueLessThanZeroMessages));
        }

        //Департамент(если привязка к департаменту вообще указана) должен быть единственным(отсутствовать повторное использование)
        List<String> departmentUsageMessages = new ArrayList<>();

        //Сгруппировать по размеру порции(null значит вообще без порции).
        Map<Optional<ProductSize>, List<NutritionValue>> mapBySize = nutritionValues.stream()
                .collect(Collectors.groupingBy((NutritionValue nutritionValue) -> Optional.ofNullable(nutritionValue.getProductSize())));
        // Values are grouped by portion size wrapped in Optional, because Collectors.groupingBy
        // rejects null keys and values without a size must still form their own group. Within each
        // group, each department is counted once for every value that lists it. Example: two
        // values for size S that both list department A count A twice, producing "department=A,
        // productSize=S".
        mapBySize.forEach((productSize, values) -> {

            HashMap<DepartmentEntity, Integer> departmentUsageCount = new HashMap<>();
            for (NutritionValue value : values) {
                //Если значение питания не привязано к департаменту, считать, что всем департаментам
                if (value.getDepartments() == null) {
                    // A value without departments is counted under the null key, which HashMap
                    // accepts. Two such values for the same size clash, while one of them next to
                    // a value that lists specific departments does not.
                    departmentUsageCount.merge(null, 1, Integer::sum);
                } else {
                    value.getDepartments().forEach(department ->
                            departmentUsageCount.merge(department, 1, Integer::sum));
                }
            }
            //В финальной мапе хранится количество повторений каждого департамента.
            //Если значение больше единицы - ошибка
            for (Map.Entry<DepartmentEntity, Integer> entry : departmentUsageCount.entrySet()) {
                // A count above one means the department, or the null key for values without
                // departments, appears in more than one value for this size.
                if (entry.getValue() > 1) {
                    departmentUsageMessages.add("department=" + entry.getKey() +
                            ", productSize=" + productSize.orElse(null));
                }
            }
        });

        if (!departmentUsageMessages.isEmpty()) {
            // Duplicates from all sizes are joined with semicolons into a single error.
            validationInfo.error("Duplicate nutrition values for " +
                    String.join("; ", departmentUsageMessages));
        }


    }

    // Checks every container, deleted ones included. An empty number is an error, and a repeated
    // number reports both the first container that used it and the new one. Only the first
    // container per number is remembered, so three containers sharing a number give two errors,
    // each naming the first.
    public void validateContainerNums(@org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        Map<String, Container> containerMap = Maps.newHashMap();
        for (Container container : containers) {
            if (container.getNum().isEmpty()) {
                validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.ContainerWithEmptyNum,
                        container.getName(), container.getNum()));
            } else if (containerMap.containsKey(container.getNum())) {
                validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.ContainerWithSuchNumExists,
                        containerMap.get(container.getNum()).getName(), container.getName(),
                        container.getNum()));
            } else {
                containerMap.put(container.getNum(), container);
            }
        }

    }

    public boolean isCalculateUnitWeight() {
        return isCalculateUnitWeight;
    }

    // Assigns directly; the cooking time, default cooking time and open price setters below do the
    // same.
    public void setCalculateUnitWeight(boolean calculateUnitWeight) {
        isCalculateUnitWeight = calculateUnitWeight;
    }

    @Nullable
    public Long getCookingTimeNormal() {
        return cookingTimeNormal;
    }

    public void setCookingTimeNormal(@Nullable Long cookingTimeNormal) {
        this.cookingTimeNormal = cookingTimeNormal;
    }

    @Nullable
    public Long getCookingTimePeak() {
        return cookingTimePeak;
    }

    public void setCookingTimePeak(@Nullable Long cookingTimePeak) {
        this.cookingTimePeak = cookingTimePeak;
    }

    public boolean isUseDefaultCookingTime() {
        return useDefaultCookingTime;
    }

    public void setUseDefaultCookingTime(boolean useDefaultCookingTime) {
        this.useDefaultCookingTime = useDefaultCookingTime;
    }

    public boolean isCanSetOpenPrice() {
        return canSetOpenPrice;
    }

    public void setCanSetOpenPrice(boolean canSetOpenPrice) {
        this.canSetOpenPrice = canSetOpenPrice;
    }

    @org.jetbrains.annotations.NotNull
    public List<Container> getContainersByNameSorted(@org.jetbrains.annotations.NotNull String containerName) {
        // Deleted containers are skipped, and names must match exactly. Numbers sort as strings,
        // so "10" comes before "2"; equal numbers are then ordered by container id.
        return containers.stream()
                .filter(c -> !c.isDeleted() && containerName.equals(c.getName()))
                .sorted(Comparator.comparing(Container::getNum)
                        .thenComparing(container -> container.getId()))
                .collect(Collectors.toList());
    }

    public boolean mayHaveAssemblyCharts() {
        // Delegates to the type. validateNutritionValue uses this to decide which nutrition rules
        // apply.
        return type.mayHaveAssemblyCharts();
    }

    public boolean isOuter() {
        return type == ProductType.OUTER;
    }

    @Nullable
    public Container getContainerById(@org.jetbrains.annotations.NotNull Guid containerId) {
        // Matches only the container's own id; getContainerByOriginalId also accepts the franchise
        // original id.
        for (Container container : containers) {
            if (containerId.equals(container.getId())) {
                return container;
            }
        }
        return null;
    }

    @Nullable
    public Container getContainerByOriginalId(@org.jetbrains.annotations.NotNull Guid containerId) {
        // A container matches when either its franchise original id or its own id equals the
        // argument. The first match in list order is returned.
        Optional<Container> containerOptional = containers.stream()
                .filter(c -> (containerId.equals(c.getFranchiseOriginalId()) || containerId.equals(c.getId()))).findFirst();
        return containerOptional.isPresent() ? containerOptional.get() : null;
    }

    @Nullable
    public Container getContainerByNum(@org.jetbrains.annotations.NotNull String containerNum) {
        for (Container container : containers) {
            // Objects.equals keeps a container with a null number from throwing here.
            if (Objects.equals(container.getNum(), containerNum)) {
                return container;
            }
        }
        return null;
    }

    public void addContainer(Container container) {
        // Appends to the existing list in place between updating() and update(). No
        // duplicate-number check happens here; validateContainerNums reports duplicates.
        updating();
        this.containers.add(container);
        update();
    }

    public int nextContainerNum() {
        // Skips null containers and uses only numbers matching DecimalUtils.PATTERN_NUMBER; the
        // result is the largest such number plus 1. Example: numbers "1", "3" and "7" give 8. With
        // no numeric numbers the result is 1.
        return getContainers().stream().filter(Objects::nonNull)
                .map(Container::getNum)
                .filter(num -> DecimalUtils.PATTERN_NUMBER.matcher(num).matches())
                .mapToInt(Integer::valueOf)
                .max().orElse(0) + 1;
    }

    /**
     * Функция проверяет, используется ли услуга в "Движении услуг на складе"
     *
     * @return Если продукт не услуга, то возвращает false. Иначе значение свойства isNotInStoreMovement
     */
    public boolean checkIsNotInStoreMovement() {
        // Products that are not services always return false, whatever isNotInStoreMovement holds.
        return type == ProductType.SERVICE && isNotInStoreMovement();
    }

    @org.jetbrains.annotations.NotNull
    public Decimal getColdLossPercent() {
        return coldLossPercent;
    }

    // Tracked through updating() and update(), like the hot loss percent setter further down.
    public void setColdLossPercent(@org.jetbrains.annotations.NotNull Decimal coldLossPercent) {
        updating();
        this.coldLossPercent = coldLossPercent;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Decimal getHotLossPercent() {
        return hotLossPercent;
    }

    public String getNameKitchen() {
        return nameKitchen;
    }

    public void setNameKitchen(String nameKitchen) {
        this.nameKitchen = nameKitchen;
    }

    public void setHotLossPercent(@org.jetbrains.annotations.NotNull Decimal hotLossPercent) {
        updating();
        this.hotLossPercent = hotLossPercent;
        update();
    }

    @Nullable
    public Guid getDefaultContainerId() {
        return defaultContainerId;
    }

    // The id is stored without checking that a matching container exists. getContainerById can
    // resolve it and returns null when nothing matches.
    public void setDefaultContainerId(@Nullable Guid defaultContainerId) {
        updating();
        this.defaultContainerId = defaultContainerId;
        update();
    }

    @Nullable
    public Set<AllergenGroup> getAllergenGroups() {
        return allergenGroups;
    }

    public void setAllergenGroups(@Nullable Set<AllergenGroup> allergenGroups) {
        updating();
        this.allergenGroups = allergenGroups;
        update();
    }

    @Nullable
    public Set<ProductTag> getProductTags() {
        return productTags;
    }

    public void setProductTags(@Nullable Set<ProductTag> productTags) {
        updating();
        this.productTags = productTags;
        update();
    }

    @Nullable
    public ProductItemCategory getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(@Nullable ProductItemCategory itemCategory) {
        updating();
        this.itemCategory = itemCategory;
        update();
    }

    @Nullable
    public ProductTransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(@Nullable ProductTransferType transferType) {
        updating();
        this.transferType = transferType;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Decimal getPercentageOfAlcohol() {
        return percentageOfAlcohol;
    }

    public void setPercentageOfAlcohol(@org.jetbrains.annotations.NotNull Decimal percentageOfAlcohol) {
        updating();
        this.percentageOfAlcohol = percentageOfAlcohol;
        update();
    }

    public boolean getIsPercentageOfAlcoholApplicable() {
        return this.isPercentageOfAlcoholApplicable;
    }

    public void setIsPercentageOfAlcoholApplicable(boolean isPercentageOfAlcoholApplicable) {
        updating();
        this.isPercentageOfAlcoholApplicable = isPercentageOfAlcoholApplicable;
        update();
    }

    public Set<ProductDisabledField> getDisabledFields() {
        return disabledFields;
    }

    // Assigns directly; the getter may return null, since the field defaults to null.
    public void setDisabledFields(Set<ProductDisabledField> disabledFields) {
        this.disabledFields = disabledFields;
    }

    public Date getAssemblyChartModified() {
        return assemblyChartModified;
    }

    public void setAssemblyChartModified(@Nullable Date assemblyChartModified) {
        updating();
        this.assemblyChartModified = assemblyChartModified;
        update();
    }

    public boolean isNotInStoreMovement() {
        return isNotInStoreMovement;
    }

    // Assigns directly, without updating() or update(). checkIsNotInStoreMovement applies this
    // flag only to services.
    public void setNotInStoreMovement(boolean notInStoreMovement) {
        isNotInStoreMovement = notInStoreMovement;
    }

    @Override
    public boolean isProduct() {
        // Overrides the inherited answer and reports true for every instance of this class.
        return true;
    }
}
