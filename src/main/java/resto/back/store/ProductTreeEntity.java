package resto.back.store;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.store.alcohol.AlcoholClass;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.Updatable;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.ChoiceBinding;
import resto.front.ChoiceBindingRedefinition;
import resto.front.User;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;
import resto.utils.RGBColor;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Суперкласс для элементов дерева продуктовых групп,
 * то есть {@link ProductGroup} и {@link Product}.
 */
@DataClass
@XmlTransient
@XmlSeeAlso({Product.class, ProductGroup.class})
@XmlAccessorType(XmlAccessType.NONE)
public abstract class ProductTreeEntity extends LocalizableNamePersistedEntity implements Validatable,
                                                                                          FranchiseReplicatableEntity,
                                                                                          WithSystem, WithSavedImage
{
    /** Предикат для выборки продуктов из коллекции продуктовых групп и продуктов */
    public static final Predicate<ProductTreeEntity> PRODUCT_PREDICATE = ProductTreeEntity::isProduct;

    /** Предикат для выборки продуктовых групп из коллекции продуктовых групп и продуктов */
    public static final Predicate<ProductTreeEntity> PRODUCT_GROUP_PREDICATE = PRODUCT_PREDICATE.negate();

    /** Функция, вытаскивающая артикул продукта или группы */
    public static final Function<ProductTreeEntity, String> FUNCTION_NUM = new Function<ProductTreeEntity, String>() {
        @Override
        public String apply(ProductTreeEntity entity) {
            return entity.getNum();
        }
    };

    private static final RGBColor DEFAULT_COLOR = new RGBColor(119, 119, 119);

    private static final RGBColor DEFAULT_FONT_COLOR = new RGBColor(255, 255, 255);

    @DefaultBool(false)
    private boolean system = false;

    @Updatable
    @XmlElement
    @Nullable
    protected String description = null;

    @Updatable
    @XmlElement
    @Nullable
    protected String num = null;

    @Updatable
    @XmlElement(required = true, nillable = true)
    @XmlIDREF
    @Nullable
    protected ProductGroup parent = null;

    @NotNull
    @Updatable
    @XmlElement
    @org.jetbrains.annotations.NotNull
    protected String code = "";

    @DefaultNull
    @Nullable
    private User userCreated;

    @DefaultNull
    private User userModified;

    @Updatable
    private List<ChoiceBinding> modifiers = new ArrayList<>();

    @DefaultNull
    @Updatable
    @Nullable
    private ModifierSchema modifierSchema;

    @DefaultNull
    @Updatable
    @Nullable
    private List<ChoiceBindingRedefinition> modifierSchemaRedefinitions;

    @Updatable
    @DefaultNull
    @XmlElement
    @Nullable
    private BigDecimal priceMarkupPercent;

    @Updatable
    @DefaultNull
    @Nullable
    private RGBColor color;

    @Updatable
    @DefaultNull
    @Nullable
    private RGBColor fontColor;

    @Updatable
    @DefaultNull
    @Nullable
    private SavedImageInfo frontImage;

    @DefaultNull
    @XmlElement
    private Integer position;

    // Кэшированная ставка НДС
    @ConverterProperties(createField = false, createGetter = false, createSetter = false)
    @NotNull
    @DefaultNumber(0)
    @Updatable
    @XmlElement
    @org.jetbrains.annotations.NotNull
    private BigDecimal nds = BigDecimal.ZERO;

    @DefaultNull
    @Updatable
    @XmlElement
    @XmlIDREF
    @Nullable
    private TaxCategory taxCategory;

    @DefaultNull
    @Updatable
    @XmlElement
    @XmlIDREF
    @Nullable
    private ProductCategory category;

    @DefaultNull
    @Updatable
    @XmlElement
    @XmlIDREF
    private AccountingCategory accountingCategory;

    @Updatable
    @DefaultNull
    @Nullable
    private Integer defaultCourse;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<DepartmentEntity, ProductMarkupSettings> markupSettings = Maps.newHashMap();

    @DefaultBool(false)
    @Updatable
    @XmlElement
    private boolean isFixedPrice = false;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<CustomCategoryList, CustomCategoryValue> customCategories = Maps.newLinkedHashMap();

    @Updatable
    @DefaultNull
    @Nullable
    @Deprecated
    private User producer;

    @Updatable
    @DefaultNull
    @Nullable
    private Set<User> producers;

    @Updatable
    @DefaultNull
    @Nullable
    /** Класс алкоголя */
    private AlcoholClass alcoholClass;

    @Updatable
    @DefaultNull
    @Nullable
    /** Код ЕГАИС */
    private String egaisAlcCode;

    @Updatable
    @DefaultNull
    @XmlElement
    @XmlIDREF
    @Nullable
    /** Номенклатурный код отрасли ВЭД */
    protected OuterEconomicActivityNomenclatureCode outerEconomicActivityNomenclatureCode = null;

    @Updatable
    @DefaultNull
    @Nullable
    /** Фискальный код для Узбекистана */
    private String uzFiscalCode = null;

    @DefaultNull
    @Updatable
    /** Минимальный остаток по каждому складу */
    private Map<Store, StoreLevelValue> minimalStoreBalanceLevels = Maps.newHashMap();

    @Updatable
    @DefaultNull
    @XmlElement
    private BigDecimal defaultMinimumStoreBalanceLevel;

    @Updatable
    @DefaultNull
    /** Максимальный остаток по каждому складу */
    private Map<Store, StoreLevelValue> maximumStoreBalanceLevels = Maps.newHashMap();

    @Updatable
    @DefaultNull
    @XmlElement
    private BigDecimal defaultMaximumStoreBalanceLevel;

    @SuppressWarnings("unused")
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @SuppressWarnings("unused")
    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    protected ProductTreeEntity()
    {
    }

    protected ProductTreeEntity(Guid id, String name)
    {
        super(id, name);
    }

    protected ProductTreeEntity(String name)
    {
        this(Guid.next(), name);
    }

    @Override
    public boolean isSystem()
    {
        return system;
    }

    public void setSystem(boolean system)
    {
        this.system = system;
    }

    @Override
    public Set<Guid> getImageIds()
    {
        // Only the front image contributes image ids.
        return SavedImageUtil.makeImageIdSet(frontImage);
    }

    public void setCode(@org.jetbrains.annotations.NotNull String newCode)
    {
        // The update notification fires only when the text actually changes. The new code must not
        // be null, because equals is called on the current value and code is declared non-null.
        if (!this.code.equals(newCode)) {
            updating();
            this.code = newCode;
            update();
        }
    }

    @org.jetbrains.annotations.NotNull
    public String getCode()
    {
        return code;
    }

    @Nullable
    public User getUserCreated()
    {
        return userCreated;
    }

    public void setUserCreated(@Nullable User userCreated)
    {
        updating();
        this.userCreated = userCreated;
        update();
    }

    @Nullable
    public User getUserModified()
    {
        return userModified;
    }

    public void setUserModified(@Nullable User userModified)
    {
        updating();
        this.userModified = userModified;
        update();
    }

    /**
     * Устанавливает цвет продуктового узла или группы
     *
     * @param color цвет
     */
    public void setColor(@Nullable RGBColor color)
    {
        this.color = color;
    }

    /**
     * Возвращает цвет продуктового узла или группы, если он задан,
     * иначе цвет родительской группы (если он не по умолчанию) или цвет по умолчанию
     *
     * @return цвет продуктового узла или группы
     */
    public RGBColor getColor()
    {
        RGBColor retVal = this.color;

        if (retVal == null) {
            // Inheritance is one step at a time. The parent's own getColor already resolves up its
            // chain, so an unset color walks up until an ancestor has a non-default color.
            // Reaching a default-colored ancestor stops the walk and returns this node's own
            // default. The comparison uses the parent's getDefaultColor, so a subclass that
            // overrides the default changes what counts as "not set" at that level.
            if (getParent() != null && !getParent().getColor().equals(getParent().getDefaultColor())) {
                return getParent().getColor();
            } else {
                return getDefaultColor();
            }
        }

        return this.color;
    }

    /**
     * Устанавливает цвет шрифта продуктового узла или группы
     *
     * @param color цвет
     */
    public void setFontColor(@Nullable RGBColor color)
    {
        this.fontColor = color;
    }

    /**
     * Возвращает цвет шрифта продуктового узла или группы, если он задан,
     * иначе цвет шрифта родительской группы (если он не по умолчанию) или цвет шрифта по умолчанию
     *
     * @return цвет шрифта продуктового узла или группы
     */
    public RGBColor getFontColor()
    {
        RGBColor retVal = this.fontColor;

        if (retVal == null) {
            // This follows the same inheritance rule as getColor, applied to font color. A parent
            // whose resolved font color equals its own default font color is treated as having
            // none, and the walk ends at this node's default.
            if (getParent() != null && !getParent().getFontColor().equals(getParent().getDefaultFontColor())) {
                return getParent().getFontColor();
            } else {
                return getDefaultFontColor();
            }
        }

        return this.fontColor;
    }

    protected RGBColor getDefaultColor()
    {
        return DEFAULT_COLOR;
    }

    protected RGBColor getDefaultFontColor()
    {
        return DEFAULT_FONT_COLOR;
    }

    /**
     * Метод получения номенклатурного кода отрасли ВЭД
     * @return Номенклатурный код отрасли ВЭД
     */
    @Nullable
    public OuterEconomicActivityNomenclatureCode getOuterEconomicActivityNomenclatureCode() {
        return outerEconomicActivityNomenclatureCode;
    }

    /**
     * Метод сохранения номенклатурного кода отрасли ВЭД
     * @param outerEconomicActivityNomenclatureCode Номенклатурный код отрасли ВЭД
     */
    public void setOuterEconomicActivityNomenclatureCode(
            @Nullable OuterEconomicActivityNomenclatureCode outerEconomicActivityNomenclatureCode) {
        updating();
        this.outerEconomicActivityNomenclatureCode = outerEconomicActivityNomenclatureCode;
        update();
    }

    /**
     * Метод получения фискального кода УЗ
     * @return Фискальный код УЗ
     */
    @Nullable
    public String getUzFiscalCode() {
        return uzFiscalCode;
    }

    /**
     * Метод сохранения фискального кода УЗ
     * @param uzFiscalCode Фискальный код УЗ
     */
    public void setUzFiscalCode(@Nullable String uzFiscalCode) {
        updating();
        this.uzFiscalCode = uzFiscalCode;
        update();
    }

    /**
     * Возвращает продуктовая группа, в которой находится эта группа или продукт,
     * или <code>null</code>, если это корневая группа
     *
     * @return продуктовая группа
     */
    @Nullable
    public ProductGroup getParent()
    {
        return parent;
    }

    // Возвращает корень дерева продуктовых групп.
    @Nullable
    public ProductGroup getRootParent()
    {
        ProductGroup currentParent = getParent();
        if (currentParent == null) {
            return null;
        }

        // The loop climbs until a group with no parent is found and returns that group. It returns
        // null only when this entity has no parent at all.
        while (currentParent.getParent() != null) {
            currentParent = currentParent.getParent();
        }
        return currentParent;
    }

    /**
     * Возвращает путь групп к корневой папке, начиная с самой глубокой.
     *
     * @return Коллекция, содержащая все родительские группы.
     */
    @org.jetbrains.annotations.NotNull
    public Collection<ProductGroup> getProductGroupTree()
    {
        // With no parent, the result is an empty immutable list.
        ProductGroup currentParent = getParent();
        if (currentParent == null) {
            return Collections.emptyList();
        }

        Collection<ProductGroup> tree = new LinkedList<>();
        tree.add(currentParent);
        while (currentParent.getParent() != null) {
            currentParent = currentParent.getParent();
            tree.add(currentParent);
        }
        return tree;
    }

    /**
     * Возвращает группу на родительском уровне
     *
     * @param level родительский уровень
     * @return группа или null
     */
    @Nullable
    public ProductGroup getParentByLevel(int level)
    {
        // The level counts steps upward from the direct parent: 0 returns the direct parent, 1
        // returns the grandparent, and so on. When the chain is shorter than the level, the loop
        // runs off the top and the result is null. A negative level behaves like 0.
        ProductGroup currentParent = getParent();
        if (currentParent == null) {
            return null;
        }

        int i = 0;
        while (currentParent != null) {
            if (i++ < level) {
                currentParent = currentParent.getParent();
            } else {
                break;
            }
        }
        return currentParent;
    }

    /**
     * Возвращает имя группы на родительском уровне
     *
     * @param level родительский уровень
     * @return имя группы, имя корневой группы или пустая строка
     */
    public String getParentNameByLevel(int level)  {
        // Example chain: item, then group P, then root R. Level 0 gives P and level 1 gives R.
        // Level 2 finds no group, but level 1 does, so the localized root group name is returned.
        // Level 3 finds nothing at both 3 and 2, so the result is the empty string. Only the first
        // level past the top of the chain shows the root name.
        ProductGroup pg = getParentByLevel(level);
        if(pg!=null) {
            return pg.getName();
        } else {
            // With no parent at all, level 0 still yields the root group name, so an item outside
            // any group is shown as belonging to the root.
            if(level == 0) {
                return LocalizationUtil.getMessage(RestoServerResources.ProductTreeEntity_RootGroupName);
            } else {
                pg = getParentByLevel(level-1);
                if(pg!=null) {
                    return LocalizationUtil.getMessage(RestoServerResources.ProductTreeEntity_RootGroupName);
                }
            }
        }

        return "";
    }

    /**
     * Проверяет доступность продукта или продуктовой группы для подразделения с учетом фильтрации меню.
     *
     * @param department проверяемое учреждение
     * @return доступен ли продукт или продуктовая группа для подразделения
     */
    public boolean isVisibleFor(DepartmentEntity department)
    {
        // Visibility is decided only by the topmost group's filter; filters on intermediate groups
        // are not consulted here. An item with no parent, or a root without a filter, is visible
        // to every department.
        ProductGroup rootParent = getRootParent();
        return rootParent == null
                || rootParent.getVisibilityFilter() == null
                || rootParent.getVisibilityFilter().apply(department);
    }

    /**
     * Гуавовский предикат на основе {@link #isVisibleFor(DepartmentEntity)}.
     *
     * @return предикат {@link #isVisibleFor(DepartmentEntity)}
     */
    public com.google.common.base.Predicate<DepartmentEntity> isVisibleForPredicate()
    {
        return new com.google.common.base.Predicate<DepartmentEntity>() {
            @Override
            public boolean apply(DepartmentEntity department)
            {
                return isVisibleFor(department);
            }
        };
    }

    /**
     * Получает предикат для проверки доступности продукта или продуктовой группы для одного из подразделений.
     *
     * @param department подразделение
     * @return предикат, возвращающий <code>true</code>, если продукт или продуктовая группа доступны
     * для данного подразделения, иначе <code>false</code>.
     */
    public static com.google.common.base.Predicate<ProductTreeEntity> isVisibleForPredicate(DepartmentEntity department)
    {
        // This static overload fixes the department and varies the item. The instance method above
        // fixes the item and varies the department.
        return product -> product.isVisibleFor(department);
    }

    /**
     * Помещает продуктовую группу или продукт в продуктовую группу newParent.
     *
     * @param newParent новая продуктовая группа.
     */
    public void setParent(@Nullable ProductGroup newParent)
    {
        // Groups are compared by identity, so assigning the same instance again does not fire the
        // updating/update pair. Assigning an equal but distinct instance does.
        if (parent != newParent) {
            updating();
            this.parent = newParent;
            update();
        }
    }

    @Nullable
    public String getDescription()
    {
        return description;
    }

    public void setDescription(@Nullable String description)
    {
        updating();
        this.description = description;
        update();
    }

    public void setNum(@Nullable String num)
    {
        updating();
        this.num = num;
        update();
    }

    /**
     * Вернуть модификаторы блюда, заданные для данной позиции меню.
     *
     * @return модификаторы блюда
     */
    public List<ChoiceBinding> getAllModifiers()
    {
        // Both this and getModifiers return a read-only view of the same list. Changes must go
        // through addModifiers, removeModifiers or clearModifiers so that they are wrapped in
        // updating/update.
        return Collections.unmodifiableList(this.modifiers);
    }

    /**
     * Вернуть модификаторы блюда, заданные для данной позиции меню.
     *
     * @return модификаторы блюда
     */
    public List<ChoiceBinding> getModifiers()
    {
        return Collections.unmodifiableList(this.modifiers);
    }

    /**
     * Добавить модификаторы для данной позиции меню.
     *
     * @param bindings добавляемые модификаторы
     */
    public void addModifiers(List<ChoiceBinding> bindings)
    {
        updating();
        // Duplicates are not filtered, so adding a binding that is already present makes it appear
        // twice.
        this.modifiers.addAll(bindings);
        update();
    }

    /**
     * Убрать все модификаторы.
     */
    public void clearModifiers()
    {
        updating();
        this.modifiers.clear();
        update();
    }

    /**
     * Убрать модификаторы из данной позиции меню.
     *
     * @param bindings убираемые модификаторы
     */
    public void removeModifiers(List<ChoiceBinding> bindings)
    {
        updating();
        // removeAll drops every occurrence that matches a given binding, including duplicates.
        this.modifiers.removeAll(bindings);
        update();
    }

    /**
     * Возвращает схему модификаторов или null, если стоит пользоваться схемой "по умолчанию".
     *
     * @return схема модификаторов
     */
    @Nullable
    public ModifierSchema getModifierSchema()
    {
        return modifierSchema;
    }

    /**
     * Устанавливает схему модификаторов, внутри которой будут использоваться модификаторы продукта,
     * или null, если стоит пользоваться схемой "по умолчанию".
     * @param modifierSchema схема модификаторов
     */
    public void setModifierSchema(@Nullable ModifierSchema modifierSchema)
    {
        updating();
        this.modifierSchema = modifierSchema;
        update();
    }

    /**
     * Возвращает список переопределений биндингов для модификаторов в контексте текущего продукта.
     */
    @Nullable
    public List<ChoiceBindingRedefinition> getModifierSchemaRedefinitions() {
        return modifierSchemaRedefinitions;
    }

    /**
     * Установка переопределений биндингов для модификаторов в контексте текущего продукта.
     */
    public void setModifierSchemaRedefinitions(@Nullable List<ChoiceBindingRedefinition> modifierSchemaRedefinitions) {
        updating();
        this.modifierSchemaRedefinitions = modifierSchemaRedefinitions;
        update();
    }

    @Nullable
    public String getNum()
    {
        return num;
    }

    public Integer getPosition()
    {
        return position;
    }

    public void setPosition(Integer position)
    {
        updating();
        this.position = position;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPriceMarkupPercent()
    {
        // A missing markup is reported through DecimalUtils.guardNulls rather than as null, so
        // callers can use the result directly in arithmetic.
        BigDecimal priceMarkupPercent = this.priceMarkupPercent;
        return DecimalUtils.guardNulls(priceMarkupPercent);
    }

    public void setPriceMarkupPercent(@org.jetbrains.annotations.NotNull BigDecimal priceMarkupPercent)
    {
        updating();
        this.priceMarkupPercent = priceMarkupPercent;
        update();
    }

    /**
     * Возвращает кэшированную ставку НДС
     */
    public BigDecimal getNdsReplicated() {
        return nds;
    }

    @Nullable
    public TaxCategory getTaxCategory()
    {
        return taxCategory;
    }

    public void setTaxCategory(@Nullable TaxCategory taxCategory)
    {
        // The cached VAT rate is recomputed from this entity as soon as the tax category is set.
        // It is still inside the updating/update pair, so the cached value and the category change
        // together. Code that changes the tax source by another route leaves nds at its previous
        // value until this setter runs again.
        updating();
        this.taxCategory = taxCategory;
        this.nds = ProductHelper.getVatPercent(this);
        update();
    }

    @Nullable
    public ProductCategory getCategory()
    {
        return this.category;
    }

    /**
     * Устанавливает категорию продуктового узла
     */
    public void setCategory(@Nullable ProductCategory category)
    {
        updating();
        this.category = category;
        update();
    }

    /** Возвращает учетную категорию продуктового узла */
    public AccountingCategory getAccountingCategory()
    {
        return this.accountingCategory;
    }

    /**
     * Устанавливает учетную категорию продуктового узла
     */
    public void setAccountingCategory(AccountingCategory accountingCategory)
    {
        updating();
        this.accountingCategory = accountingCategory;
        update();
    }

    @Nullable
    public Integer getDefaultCourse()
    {
        return defaultCourse;
    }

    public void setDefaultCourse(@Nullable Integer defaultCourse)
    {
        updating();
        this.defaultCourse = defaultCourse;
        update();
    }

    /**
     * Возвращает наценку для продукции на указанном подразделении.
     *
     * @param department указанное подразделение
     * @return наценка для продукции
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getPriceMarkupFor(@org.jetbrains.annotations.NotNull DepartmentEntity department)
    {
        // A department-specific entry wins outright, even when its markup equals the base one.
        // Without an entry the base markup is used, and that base is never null, so the result is
        // never null.
        ProductMarkupSettings markupSettings = this.markupSettings.get(department);
        return markupSettings != null ? markupSettings.getMarkupPercent() : getPriceMarkupPercent();
    }

    /**
     * Назначает наценку для продукта в указанном подразделении
     *
     * @param department указанное подразделение
     * @param newMarkup новое значение наценки продукции
     */
    public void setPriceMarkupFor(@org.jetbrains.annotations.NotNull DepartmentEntity department, @org.jetbrains.annotations.NotNull BigDecimal newMarkup)
    {
        // Each call replaces the department's settings with a new object holding only the markup.
        markupSettings.put(department, new ProductMarkupSettings(newMarkup));
    }

    /** Сбрасывает все наценки на отдельных подразделениях */
    public void clearDepartmentPriceMarkups()
    {
        markupSettings.clear();
    }

    /**
     * Признак того, что цена на этот продукт зафиксирована.
     */
    public boolean isFixedPrice() {
        return isFixedPrice;
    }

    /**
     * Установка признака фиксированной цены на продукт
     */
    public void setFixedPrice(boolean fixedPrice) {
        isFixedPrice = fixedPrice;
    }

    @org.jetbrains.annotations.NotNull
    public Map<CustomCategoryList, CustomCategoryValue> getCustomCategories()
    {
        // This returns a read-only view that keeps the insertion order of the underlying
        // LinkedHashMap. New values go through setCustomCategoryValue.
        return Collections.unmodifiableMap(this.customCategories);
    }

    public void setCustomCategoryValue(CustomCategoryList categoryList, CustomCategoryValue value)
    {
        updating();
        this.customCategories.put(categoryList, value);
        update();
    }

    public CustomCategoryValue getCustomCategoryValue(CustomCategoryList catogoryList)
    {
        return this.customCategories.get(catogoryList);
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info)
    {
        // Every value must belong to the list it is stored under. Entries with a null value are
        // skipped, so clearing a category by storing null passes validation.
        for (Map.Entry<CustomCategoryList, CustomCategoryValue> categoryValueEntry : this.customCategories.entrySet()) {
            CustomCategoryValue value = categoryValueEntry.getValue();
            if ( value != null) {
                CustomCategoryList categoryList = categoryValueEntry.getKey();
                if (categoryList != value.getCategoryList()) {
                    info.error(String.format("Category value [%s] doesn't match list [%s]", value.getName(), categoryList.getName()));
                }
            }
        }
    }

    /**
     * Возвращает класс алкоголя
     * @return  Класс алкоголя
     */
    @Nullable
    public AlcoholClass getAlcoholClass() {
        return alcoholClass;
    }

    /**
     * Устанавливает класс алкоголя
     * @param alcoholClass Класс алкоголя
     */
    public void setAlcoholClass(@Nullable AlcoholClass alcoholClass) {
        this.alcoholClass = alcoholClass;
    }

    /**
     * @return код фиксации для ЕГАИС
     */
    @Nullable
    public String getEgaisAlcCode() {
        return egaisAlcCode;
    }

    /**
     * @param egaisAlcCode код фиксации для ЕГАИС
     */
    public void setEgaisAlcCode(@Nullable String egaisAlcCode) {
        updating();
        this.egaisAlcCode = egaisAlcCode;
        update();
    }

    /**
     * Возвращает производителя.
     *
     * @deprecated использовать getProducers
     * @return производитель
     */
    @Nullable
    @Deprecated
    public User getProducerOld()
    {
        return producer;
    }

    /**
     * Устанавливает производителя продукции
     *
     * @deprecated использовать setProducers
     */
    @Deprecated
    public void setProducerOld(@Nullable User producer)
    {
        this.producer = producer;
    }

    /**
     * Возвращает возможно неполный отсортированный список производителей.
     *
     * @return производители.
     */
    @org.jetbrains.annotations.NotNull
    public List<User> getProducersOrdered()
    {
        if (producers == null) {
            return Collections.emptyList();
        }

        // The result is a fresh sorted copy ordered by user code, then by name. Changing it does
        // not change the stored set. Returning an empty list when the set is null spares callers a
        // null check.
        return producers.stream()
                .sorted(Comparator.comparing(User::getCode).thenComparing(LocalizableNamePersistedEntity::getName))
                .collect(Collectors.toList());
    }

    /**
     * Возвращает явно заданных производителей.
     *
     * @return производители.
     */
    @Nullable
    public Set<User> getProducers()
    {
        // Unlike getProducersOrdered, this returns the stored set itself, which may be null, and
        // changes to it affect the entity directly.
        return producers;
    }

    public void setProducers(@Nullable Set<User> producers)
    {
        this.producers = producers;
    }

    /**
     * Устанавливает значения остатков для хранения на складах, разбитые по складам {@link Store}
     *
     * @param maximumStoreBalanceLevels Остатки по складам
     */
    public void setMaximumStoreBalanceLevels(Map<Store, StoreLevelValue> maximumStoreBalanceLevels) {
        // The caller's map is stored as given. Later puts through
        // putMaximumStoreBalanceLevelForStore write into that same map, and a null map makes those
        // puts throw.
        this.maximumStoreBalanceLevels = maximumStoreBalanceLevels;
    }

    /**
     * Устанавливает значения остатков для хранения на складах, разбитые по складам {@link Store}
     *
     * @param minimalStoreBalanceLevels Остатки по складам
     */
    public void setMinimalStoreBalanceLevels(Map<Store, StoreLevelValue> minimalStoreBalanceLevels) {
        // The caller's map is stored as given. A null value here makes
        // putMinimumStoreBalanceLevelForStore throw and makes the per-store getter return null.
        this.minimalStoreBalanceLevels = minimalStoreBalanceLevels;
    }

    /**
     * Добавить значение минимального остатка, разбитые по складам {@link Store}
     *
     * @param store Склад продукта
     * @param value Минимальный остаток продукта на складе
     */
    public void putMinimumStoreBalanceLevelForStore(Store store, StoreLevelValue value) {
        minimalStoreBalanceLevels.put(store, value);
    }

    /**
     * Добавить значение максимального остатка, разбитые по складам {@link Store}
     *
     * @param store Склад продукта
     * @param value Максимальный остаток продукта на складе
     */
    public void putMaximumStoreBalanceLevelForStore(Store store, StoreLevelValue value) {
        maximumStoreBalanceLevels.put(store, value);
    }

    /**
     * Получить максимальный остаток, заданный для продукта по умолчанию
     *
     * @return Максимальный остаток продукта по всем складам
     */
    @Nullable
    public BigDecimal getDefaultMaximumStoreBalanceLevel() {
        return this.defaultMaximumStoreBalanceLevel;
    }

    /**
     * Сохранить максимальный остаток, заданный для продукта по умолчанию
     *
     * @param defaultMaximumStoreBalanceLevel Значение нового остатка
     */
    public void setDefaultMaximumStoreBalanceLevel(BigDecimal defaultMaximumStoreBalanceLevel) {
        updating();
        this.defaultMaximumStoreBalanceLevel = defaultMaximumStoreBalanceLevel;
        update();
    }

    /**
     * Получить минимальный остаток, заданный для продукта по умолчанию
     *
     * @return Минимальный остаток продукта по всем складам
     */
    @Nullable
    public BigDecimal getDefaultMinimumStoreBalanceLevel() {
        return this.defaultMinimumStoreBalanceLevel;
    }

    /**
     * Сохранить минимальный остаток, заданный для продукта по умолчанию
     *
     * @param defaultMinimumStoreBalanceLevel Значение нового остатка
     */
    public void setDefaultMinimumStoreBalanceLevel(BigDecimal defaultMinimumStoreBalanceLevel) {
        updating();
        this.defaultMinimumStoreBalanceLevel = defaultMinimumStoreBalanceLevel;
        update();
    }

    /**
     * Получить минимальный остаток, заданный для продукта на конкретном складе.
     * Если по складу остаток не задан, то берется значение по умолчанию.
     *
     * @return Минимальный остаток продукта на заданном складе
     */
    @Nullable
    public BigDecimal getMinimalStoreBalanceLevelForStore(@org.jetbrains.annotations.NotNull Store store) {
        // When the per-store map itself is null, the result is null even if a default minimum is
        // set. The default is used only when the map exists but has no assigned value for this
        // store.
        if(minimalStoreBalanceLevels == null) {
            return null;
        }

        if (minimalStoreBalanceLevels.containsKey(store)) {
            StoreLevelValue storeLevelValue = minimalStoreBalanceLevels.get(store);
            // An entry that exists but has no assigned value falls through to the default, just
            // like a missing entry, so removing the value and removing the key give the same
            // result.
            if (storeLevelValue != null && storeLevelValue.isValueAssigned())
                return storeLevelValue.getValue();
        }
        return getDefaultMinimumStoreBalanceLevel();
    }

    /**
     * Получить максимальный остаток, заданный для продукта на конкретном складе.
     * Если по складу остаток не задан, то берется значение по умолчанию.
     *
     * @return Максимальный остаток продукта на заданном складе
     */
    @Nullable
    public BigDecimal getMaximumStoreBalanceLevelForStore(@org.jetbrains.annotations.NotNull Store store) {
        // This mirrors the minimum lookup: a null map gives null without consulting the default
        // maximum.
        if(maximumStoreBalanceLevels == null) {
            return null;
        }

        if (maximumStoreBalanceLevels.containsKey(store)) {
            StoreLevelValue storeLevelValue = maximumStoreBalanceLevels.get(store);
            if (storeLevelValue != null && storeLevelValue.isValueAssigned())
                return storeLevelValue.getValue();
        }
        return getDefaultMaximumStoreBalanceLevel();
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId()
    {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid uniqueId)
    {
        franchiseUniqueId = uniqueId;
    }

    @Nullable
    @Override
    @Deprecated
    public Guid getFranchiseOriginalId()
    {
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId)
    {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId()
    {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId)
    {
        this.franchiseMasterId = franchiseMasterId;
    }

    /**
     * Возвращает все максимальные допустимые значения остатков продукта на всех складах
     *
     * @return Максимальные остатки
     */
    public Map<Store, StoreLevelValue> getAllMaximumStoreBalanceLevels() {
        // This returns the live map, not a copy, so changes made by the caller reach this entity
        // without any update notification.
        return maximumStoreBalanceLevels;
    }

    /**
     * Возвращает все минимальные допустимые значения остатков продукта на всех складах
     *
     * @return Минимальные остатки
     */
    public Map<Store, StoreLevelValue> getAllMinimumStoreBalanceLevels() {
        // This also returns the live map and may be null if a null map was set through
        // setMinimalStoreBalanceLevels.
        return minimalStoreBalanceLevels;
    }

    @Nullable
    public SavedImageInfo getFrontImage()
    {
        return frontImage;
    }

    public void setFrontImage(@Nullable SavedImageInfo frontImage)
    {
        this.frontImage = frontImage;
    }

    /**
     * Является ли эта сущность продуктом (листовым элементом дерева продуктовых групп).
     *
     * @return признак, что эта сущность продукт, иначе продуктовая группа
     */
    public boolean isProduct()
    {
        // The base class answers false, which puts groups in PRODUCT_GROUP_PREDICATE. A leaf
        // subclass answers true.
        return false;
    }
}
