package resto.front.order.discount;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderServiceType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.RestaurantSection;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * Тип скидки
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public abstract class DiscountType extends LocalizableNamePersistedEntity implements MultiDepartmentableEntity {
    /**
     * Признак возможности применить скидку только в период действия
     */
    public final static ComparableProperty<Boolean> APPLY_ONLY_IN_PERIOD = new ComparableProperty<>("applyOnlyInPeriod");

    /**
     * Признак активированности данного типа скидки
     */
    public final static ComparableProperty<Boolean> ACTIVATED = new ComparableProperty<>("activated");

    /**
     * Признак автоматической скидки
     */
    public static final ComparableProperty<Boolean> IS_AUTOMATIC = new ComparableProperty<>("isAutomatic");

    /**
     * Локализованное имя скидки для короткой записи
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private LocalizableValue shortName = new LocalizableValue("");

    /**
     * Флаг необходимости подтверждения авторизации при применении скидки
     */
    @Updatable
    private boolean isConformationRequired;

    /**
     * Права на применение скидки
     */
    @Updatable
    private DiscountRights rights;

    /**
     * Флаг необходимости применить скиду только в период действия
     */
    @Updatable
    private boolean applyOnlyInPeriod;

    /**
     * Период действия данной скидки
     */
    @Updatable
    private DiscountPeriod discountPeriod;

    /**
     * Флаг активации данной скидки
     */
    @Updatable
    private boolean activated = true;

    /**
     * Флаг ручного применения скидки
     */
    @Updatable
    @DefaultBool(false)
    private boolean isManual;

    /**
     * Флаг скидки по карте
     */
    @Updatable
    @DefaultBool(true)
    private boolean isCard = true;

    /**
     * Применение скидка по карте
     */
    @Updatable
    @DefaultBool(false)
    private boolean canApplyByCardNumber = false;

    /**
     * Автоматическая ли это скидка
     */
    @Updatable
    @DefaultBool(false)
    private boolean isAutomatic;

    /**
     * Автоматическое применение только по периоду для каждого блюда
     * (отдельно проверяется по периоду каждое блюдо к которому
     * будет применено скидка)
     */
    @Updatable
    @DefaultBool(false)
    private boolean matchPeriodForEachDish;

    /**
     * Флаг последовательной комбинации
     */
    @Updatable
    @DefaultBool(true)
    private boolean isCombinable;

    /**
     * Секции где действуют данный тип скидки
     */
    @Updatable
    @DefaultNull
    private List<RestaurantSection> sections;

    /**
     * Отделения где действуют данный тип скидки
     */
    @Updatable
    @DefaultNull
    private Set<DepartmentEntity> departments;

    /**
     * Применять скидку до исключения VAT
     */
    @Updatable
    @DefaultBool(true)
    private boolean applyBeforeExcludedVat = true;

    /**
     * Применять скидку в сервисах
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<OrderServiceType> serviceTypes = Sets.newHashSet(OrderServiceType.values());

    /**
     * Protected constructors leave the type abstract; only subclasses decide the driver, the kind
     * and the type name.
     */
    protected DiscountType() {
    }

    protected DiscountType(Guid id, String name) {
        super(id, name);
    }

    protected DiscountType(Guid id, LocalizedMessages nameResourceId) {
        super(id, nameResourceId);
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public boolean isManual() {
        return isManual;
    }

    public abstract IDiscountDriver getDriver();

    /**
     * Если вернет true - то это скидка
     *
     * @return - true/false
     */
    public abstract boolean isDiscount();

    /**
     * Если вернет true - то это надбавка
     *
     * @return - true/false
     */
    public boolean isIncrease() {
        // Everything that is not a discount counts as an increase, so a subclass defines both
        // kinds by isDiscount alone.
        return !isDiscount();
    }

    /**
     * Возвращает имя типа скидки
     *
     * @return - имя типа скидки
     */
    public abstract String getTypeName();

    /**
     * Возвращает короткое имя скидки/надбавки
     *
     * @return - короткое имя скидки/надбавки
     */
    public String getShortNameLocal() {
        return shortName.getValue();
    }

    /**
     * Возвращает короткое имя скидки
     *
     * @return - короткое имя скидки
     */
    @org.jetbrains.annotations.NotNull
    public LocalizableValue getShortNameLocalized() {
        return shortName;
    }

    /**
     * Устанавливает короткое локализируемое имя в скидке/надбавке
     *
     * @param shortNameValue - локализуемое имя надбавки
     */
    public void setShortName(@org.jetbrains.annotations.NotNull LocalizableValue shortNameValue) {
        // Each setter wraps its assignment in updating() and update() so the change is tracked as
        // an edit of this entity; setters that skip the pair assign the field directly.
        updating();
        // The argument is copied, so later edits to the caller's LocalizableValue do not reach
        // this entity.
        shortName = new LocalizableValue(shortNameValue);
        update();
    }

    /**
     * Устанавливает короткое имя скидки/надбавки
     *
     * @param shortName - короткое имя скидки/надбавки
     */
    public void setShortNameLocal(@Nullable String shortName) {
        updating();
        // Changes the custom text inside the existing shortName object and keeps its localized
        // value; a null argument goes to setCustomValue as is.
        this.shortName.setCustomValue(shortName);
        update();
    }

    /**
     * Проверяет возможно ли применить данный тип скидки/надбавки поверх уже примененных ранее
     *
     * @return - true/false
     */
    public boolean isCombinable() {
        return isCombinable;
    }

    /**
     * Устанавливает возможность применения скидки поверх уже примененных ранее ( рекомбинируемого )
     *
     * @param combinable
     */
    public void setCombinable(boolean combinable) {
        updating();
        isCombinable = combinable;
        update();
    }

    /**
     * Проверяет необходимость подтверждения авторизации для выполнения данной операции
     *
     * @return - true/false - нужна ли авторизация для применения скидки
     */
    public boolean isConformationRequired() {
        return isConformationRequired;
    }

    /**
     * Возвращает список прав официанта для применения скидки
     *
     * @return - список прав официанта
     */
    public DiscountRights getRights() {
        return rights;
    }

    /**
     * Устанавливает список прав для официанта
     *
     * @param rights - список прав официанта
     */
    public void setRights(DiscountRights rights) {
        updating();
        this.rights = rights;
        update();
    }

    /**
     * Возвращает период действия скидки
     *
     * @return - период действия скидки
     */
    public DiscountPeriod getDiscountPeriod() {
        return discountPeriod;
    }

    /**
     * Возвращает возможность применения скидки только в течении действия данной скидки
     *
     * @return - true/false
     */
    public boolean isApplyOnlyInPeriod() {
        return applyOnlyInPeriod;
    }

    /**
     * Устанавливает возможность применения скидки только в течении действия периода
     *
     * @param applyOnlyInPeriod - true/false
     */
    public void setApplyOnlyInPeriod(boolean applyOnlyInPeriod) {
        // Unlike most setters here, this assignment is not wrapped in updating() and update().
        this.applyOnlyInPeriod = applyOnlyInPeriod;
    }

    /**
     * Возвращает активированность скидки
     *
     * @return
     */
    public boolean isActivated() {
        return activated;
    }

    /**
     * Устанавливает период для данной скидки/надбавки
     *
     * @param discountPeriod - новый период действия скидки/надбавки
     */
    public void setDiscountPeriod(DiscountPeriod discountPeriod) {
        updating();
        this.discountPeriod = discountPeriod;
        update();
    }

    /**
     * Устанавливает на этапе оформления может ли пользователь
     * вручную инициировать применение данной скидки
     *
     * @param manual
     */
    public void setManual(boolean manual) {
        updating();
        isManual = manual;
        update();
    }

    /**
     * Возвращает true, если скидка - карта.
     *
     * @return
     */
    public boolean isCard() {
        return isCard;
    }

    public void setCard(boolean card) {
        updating();
        isCard = card;
        update();
    }

    public void setAutomatic(boolean automatic) {
        updating();
        isAutomatic = automatic;
        update();
    }

    /**
     * Позволяет ли применять данную скидку по номеру карты
     */
    public boolean getCanApplyByCardNumber() {
        return canApplyByCardNumber;
    }

    public void setCanApplyByCardNumber(boolean canApplyByCardNumber) {
        // Assigned directly with no updating() and update() call, the same as
        // setApplyOnlyInPeriod.
        this.canApplyByCardNumber = canApplyByCardNumber;
    }

    /**
     * Возвращает секции на которые действует скидка
     *
     * @return - список секций, на которые действует скидка
     */
    public List<RestaurantSection> getSections() {
        // May return null, because the field is marked DefaultNull and is never set at
        // construction.
        return sections;
    }

    /**
     * Устанавливает секции для данной скидки
     *
     * @param sections
     */
    public void setSections(List<RestaurantSection> sections) {
        updating();
        this.sections = sections;
        update();
    }

    /**
     * Возвращает подразделения, на который действует скидка
     *
     * @return - список подразделений компании
     */
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // May return null, because the field is marked DefaultNull; the stored set itself is
        // returned, not a copy.
        return departments;
    }

    /**
     * Устанавливает подразделения, на который действует скидка
     *
     * @param departments
     */
    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        updating();
        this.departments = departments;
        update();
    }

    /**
     * Применять скидку до исключения VAT
     *
     * @return
     */
    public boolean getApplyBeforeExcludedVat() {
        return applyBeforeExcludedVat;
    }

    /**
     * Применять скидку до исключения VAT
     *
     * @param value
     */
    public void setApplyBeforeExcludedVat(boolean value) {
        updating();
        applyBeforeExcludedVat = value;
        update();
    }

    /**
     * Возвращает список с типами заказов, в которых действует данная скидка
     *
     * @return
     */
    @org.jetbrains.annotations.NotNull
    public Set<OrderServiceType> getServiceTypes() {
        // Starts as every OrderServiceType value, so a new discount type applies to all order
        // services until this set is narrowed.
        return serviceTypes;
    }

    /**
     * Устанавливает список с типами заказов, в которых действует данная скидка
     *
     * @param serviceTypes
     */
    public void setServiceTypes(@org.jetbrains.annotations.NotNull Set<OrderServiceType> serviceTypes) {
        updating();
        // The caller's set is stored as given, so later edits to it change this discount type
        // directly.
        this.serviceTypes = serviceTypes;
        update();
    }

    /**
     * Возвращает список с типами заказов без проверки на null
     */
    @Nullable
    public Set<OrderServiceType> getServiceTypesNullable() {
        // Returns the same field as getServiceTypes, but carries no not-null contract, for callers
        // that handle a null here.
        return serviceTypes;
    }
}
