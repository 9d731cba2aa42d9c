package resto.config;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.config.tableseditor.RestaurantSectionSchema;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.IgnoreParseError;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.IPrinterDevice;
import resto.devices.Terminal;
import resto.front.CookingPlaceSource;
import resto.front.print.PrinterChain;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;
import resto.utils.RGBColor;

/**
 * Зал или его секция.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields(value = {"width", "height", "objects", "colorBack",
        "colorUnoccupiedTable", "colorOccupiedTable", "colorTableNumber",
        "colorPrechekedTable", "schema", "cookingPlaceTypes", "showPlaces"})
@OldName("RestorauntSection")
public class RestaurantSection extends LocalizableNamePersistedEntity {
    /**
     * Группа, в рамках которой существует секция.
     */
    @Updatable
    @Nullable
    private Group group;

    /**
     * Столики секции.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Table> tables = new HashSet<Table>();

    /**
     * Товарный центр по умолчанию
     */
    @Updatable
    private Store defaultStore = null;

    /**
     * Чековый принтер
     */
    @Updatable
    @IgnoreParseError
    private IPrinterDevice billPrinter = null;


    /**
     * Блюдный принтер
     */
    @Updatable
    @IgnoreParseError
    private IPrinterDevice dishPrinter = null;

    /**
     * Блюдный принтер 2
     */
    @Updatable
    @DefaultNull
    private IPrinterDevice secondDishPrinter = null;

    /**
     * Принтер отчетов.
     */
    @Updatable
    @DefaultNull
    private IPrinterDevice reportPrinter = null;

    /**
     * Принтер бронирования
     */
    @Updatable
    @IgnoreParseError
    private IPrinterDevice reservePrinter = null;

    /**
     * Принтер подарочных карт
     */
    @Updatable
    @DefaultNull
    private IPrinterDevice barcodePrinter = null;

    /**
     * Цвет, в котором рисовать фон на кухонном терминале
     */
    @Updatable
    @DefaultNull
    private RGBColor kitchenColor;

    /**
     * Является ли секция местом приготовления блюд
     */
    @Updatable
    @DefaultBool(false)
    private boolean isKitchen;

    // Null-tolerant mapping of a section to its default store. A null section maps to null.
    public static final Function<RestaurantSection, Store> FUNCTION_DEFAULT_STORE =
            input -> input == null ? null : input.getDefaultStore();

    /**
     * Зависимости цеха раставления от таблицы приготовления
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, CookingPlaceTypeSettings> cookingPlaceMap = new HashMap<>();

    /**
     * Таблица приготовления для продуктов
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride = new HashMap<>();

    /**
     * Сценарий кухонного статуса
     */
    @Updatable
    private KitchenProductCookingScenario kitchenProductCookingScenario;

    // Stored flag that defaults to false.
    @Updatable
    @DefaultBool(false)
    private boolean cookingAutoComplete = false;

    /**
     * Терминалы, которые относятся сюда.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Terminal> terminals = new HashSet<Terminal>();

    /**
     * Используемый для сортировки индекс
     */
    @Updatable
    private int index;

    /**
     * Схема зала.
     */
    @Updatable
    private RestaurantSectionSchema sectionSchema;

    /**
     * Может ли официант открыть заказ другого
     * официанта.
     */
    @Updatable
    @DefaultBool(false)
    private boolean waiterCanOpenOthersOrders;

    /**
     * В схеме столики отображаются в виде кружков
     * (а не прямоугольников).
     */
    @Updatable
    @DefaultBool(false)
    private boolean roundTablesInSectionSchema;

    /**
     * Показывать для этого терминала открытые заказы с других терминалов.
     */
    @Updatable
    @DefaultBool(true)
    private boolean showOrdersForAllTerminals = true;

    /**
     * Показывать и позволять вести работу с курсами.
     */
    @Updatable
    @DefaultBool(true)
    private boolean showCourses = true;

    /**
     * Показывать и позволять вести работу с миксами.
     */
    @Updatable
    @DefaultBool(true)
    private boolean mixEnabled = true;

    /**
     * Разрешено ли добавлять комментарий к позиции заказа
     */
    @Updatable
    @DefaultBool(false)
    private boolean orderItemCommentEnabled = false;

    /**
     * Печатать ли комментарий к позиции в чеке
     */
    @Updatable
    @DefaultBool(false)
    private boolean orderItemCommentInCheque = false;

    /**
     * Разделять ли блюда при печати заказа
     */
    @Updatable
    @DefaultBool(false)
    private boolean separateDishesWhenPrinting = false;
    /**
     * Печатать ли штрих код вместе с чеком заказа на кухню.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PrintKitchenBarcodeType printKitchenBarcodeType = PrintKitchenBarcodeType.NEVER;
    /**
     * Разрешается ли пробивать в кассу счет в отсутсвие печатной формы
     */
    @Updatable
    @DefaultBool(true)
    private boolean payWithoutPrechequeAllowed = true;

    /**
     * Нужно ли подтваржать печать предчека.
     * <p/>
     * Если true, каждый раз при печати предчека нужно подтвержать.
     * <p/>
     * Если false, печатаем молча
     */
    @Updatable
    @DefaultBool(false)
    private boolean confirmPrechequePrint;

    /**
     * Время, в которое печатать сервисные позиции на оплату.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AutoServicePrintTimeOption autoServicePrintOnPay = AutoServicePrintTimeOption.NEVER;

    /**
     * Группировка позиций заказа при печати.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private OrderItemsGroupingType orderItemsGrouping = OrderItemsGroupingType.GUESTS;

    /**
     * Сохранять ли в кассе добавочные заказы.
     */
    @Updatable
    @DefaultBool(false)
    private boolean keepAdditionalOrder;

    // Price category offered by default. It is null when none is set.
    @Updatable
    @DefaultNull
    private ClientPriceCategory defaultPriceCategory;

    /**
     * Надо ли печатать общий предчек по кассе-услуги
     */
    @Updatable
    @DefaultBool(false)
    private boolean summaryServiceCheque = false;

    /**
     * Включать ли этот раздел в общий чек по кассе-услуги
     */
    @Updatable
    @DefaultBool(false)
    private boolean includeInSummaryServiceCheque = false;

    // Defaults to SECTION_TABLE.
    @Updatable
    @DefaultNull
    CookingPlaceSource cookingPlaceSource = CookingPlaceSource.SECTION_TABLE;

    /**
     * Требуется ли при заведении нового заказа на стол вводить количество гостей
     */
    @Updatable
    @DefaultBool(true)
    private boolean enterGuestCountInNewOrder = true;

    /**
     * Отображать ли информацию о гостях (имена, дни рождения) в составе заказа официанта.
     */
    @Updatable
    @DefaultBool(true)
    private boolean showGuestsInOrder = true;

    /**
     * Тип заказа, который будет подставлен для нового заказа.
     */
    @Updatable
    @DefaultNull
    private OrderType defaultOrderType;

    /**
     * Секции, связанные с данной секцией по каким-либо причинам.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<RestaurantSection> adjacentSections = new HashSet<>();

    /**
     * Параметры звукового оповещения для заказов на раздел
     */
    @Updatable
    @DefaultNull
    private OrderAlertSettings orderAlertSettings = new OrderAlertSettings();

    /**
     * Тип получения бумажного чека
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ChequeReceiveType chequeReceiveType = ChequeReceiveType.PRINT;

    /**
     * Email для отсылки чека по умолчанию.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String chequeReceiveDefaultEmail;

    // Stored flag that defaults to false.
    @Updatable
    @DefaultBool(false)
    private boolean commodityMarkDelayedScan;

    // This constructor leaves kitchenProductCookingScenario null and does not call save(). It is
    // used for loading, where the fields are filled from stored data.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected RestaurantSection() {
    }

    /**
     * <p>Конструктор секции зала.</p>
     *
     * @param id    идентификатор (GUID) секции зала.
     * @param name  собственно, имя.
     * @param group группа, в рамках которой существует секция.
     */
    public RestaurantSection(Guid id, String name, @Nullable Group group) {
        // The default cooking scenario is built before save(), so the first persisted state
        // already holds all eight status stages. This happens in both public constructors.
        super(id, name);
        this.group = group;
        kitchenProductCookingScenario = getDefaultCookingScenario();
        this.save();
    }

    // This does the same as the name-based constructor, except that the name comes from a
    // localized resource.
    public RestaurantSection(Guid id, LocalizedMessages resourceId, @Nullable Group group) {
        super(id, resourceId);
        this.group = group;
        kitchenProductCookingScenario = getDefaultCookingScenario();
        this.save();
    }

    /**
     * Возвращает чековый принтер
     *
     * @return чековый принтер
     */
    public IPrinterDevice getBillPrinter() {
        return billPrinter;
    }

    /**
     * Устанавливает чековый принтер
     * Если передана цепочка, установит ее
     * первый (main) элемент в качестве принтера.
     *
     * @param billPrinter чековый принтер
     */
    public void setBillPrinter(@Nullable IPrinterDevice billPrinter) {
        updating();
        // Only the main element of a printer chain is stored. A null argument passes straight to
        // getMainPrinter.
        this.billPrinter = PrinterChain.getMainPrinter(billPrinter);
        update();
    }

    /**
     * Возвращает блюдный принтер
     *
     * @return блюдный принтер
     */
    public IPrinterDevice getDishPrinter() {
        return dishPrinter;
    }

    /**
     * Устанавливает блюдный принтер
     * Если передана цепочка, установит ее
     * первый (main) элемент в качестве принтера.
     *
     * @param dishPrinter блюдный принтер
     */
    public void setDishPrinter(@Nullable IPrinterDevice dishPrinter) {
        updating();
        // Only the main element of a printer chain is stored, as for the bill printer.
        this.dishPrinter = PrinterChain.getMainPrinter(dishPrinter);
        update();
    }

    /**
     * Возвращает блюдный принтер 2
     *
     * @return блюдный принтер
     */
    public IPrinterDevice getSecondDishPrinter() {
        return secondDishPrinter;
    }

    /**
     * Устанавливает блюдный принтер 2
     * Если передана цепочка, установит ее
     * первый (main) элемент в качестве принтера.
     *
     * @param secondDishPrinter блюдный принтер
     */
    public void setSecondDishPrinter(@Nullable IPrinterDevice secondDishPrinter) {
        updating();
        // Only the main element of a printer chain is stored, as for the bill printer.
        this.secondDishPrinter = PrinterChain.getMainPrinter(secondDishPrinter);
        update();
    }

    /**
     * Возвращает принтер для подарочных карт
     */
    public IPrinterDevice getBarcodePrinter() {
        return barcodePrinter;
    }

    /**
     * Устанавливает принтер для подарочных карт
     * Если передана цепочка, установит ее
     * первый (main) элемент в качестве принтера.
     *
     * @param barcodePrinter Принтер для подарочных карт
     */
    public void setBarcodePrinter(@Nullable IPrinterDevice barcodePrinter) {
        updating();
        // Only the main element of a printer chain is stored, as for the bill printer.
        this.barcodePrinter = PrinterChain.getMainPrinter(barcodePrinter);
        update();
    }

    /**
     * Возвращает таблицу приготовления секции
     *
     * @return таблица приготовления
     */
    public Map<CookingPlaceType, CookingPlaceTypeSettings> getCookingPlaceMap() {
        // This returns the live map. Changes made through it are not wrapped in
        // updating()/update().
        return this.cookingPlaceMap;
    }

    /**
     * Есть ли место приготовления указанного типа аля на секции, аля по умолчанию на группе
     *
     * @param cookingPlaceType тип места приготовления
     * @return true если таблица приготовления содержит нужный тип
     */
    public boolean isCookingPlaceDefined(CookingPlaceType cookingPlaceType) {
        // This uses the same fallback as getCookingPlaceByType, but it checks only for the key. It
        // can return true while getCookingPlaceByType returns null, when the settings found hold
        // no cooking place.
        return cookingPlaceMap.containsKey(cookingPlaceType) || (group != null && group.getDefaultCookingPlaceMap().containsKey(cookingPlaceType));
    }

    /**
     * По типу цеха раставления (одному из стандартных) возвращает цех раставления для секции.
     *
     * @param cookingPlaceType тип предпочтительного места приготовления
     * @return секция, являющаяся соответствующим местом приготовления или null, если конкретно для этой секции
     * такое место приготовления не задано
     */
    @Nullable
    public RestaurantSection getCookingPlaceByType(CookingPlaceType cookingPlaceType) {
        // Lookup order: the section's own map first, then the group's default map. A missing group
        // only ends the search when the section has no entry of its own.
        CookingPlaceTypeSettings cptSettings = cookingPlaceMap.get(cookingPlaceType);
        if (cptSettings == null) {
            if (group == null) {
                return null;
            }
            cptSettings = group.getDefaultCookingPlaceMap().get(cookingPlaceType);
        }

        // A null result means the type is in neither map, or its settings carry no cooking place.
        return cptSettings == null ? null : cptSettings.getCookingPlace();
    }

    /**
     * @return таблица переопределения приготовления для блюд
     */
    @org.jetbrains.annotations.NotNull
    public Map<Product, CookingPlaceTypeSettings> getCookingPlaceOverride() {
        return cookingPlaceOverride;
    }

    /**
     * @param cookingPlaceOverride таблица переопределения приготовления для блюд
     */
    public void setCookingPlaceOverride(@org.jetbrains.annotations.NotNull Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride) {
        updating();
        // The caller's map is stored as given and not copied, so later changes to that map affect
        // this section.
        this.cookingPlaceOverride = cookingPlaceOverride;
        update();
    }

    /**
     * Возвращает склад по умолчанию места приготовления указанного типа.
     *
     * @param placeType тип предпочтительного места приготовления
     * @return null если конкретно для этой секции такое место приготовления не задано;
     * иначе - склад
     */
    @Nullable
    public Store getStoreByPlace(CookingPlaceType placeType) {
        // This returns null when no cooking place resolves, or when the cooking place section has
        // no default store. Callers cannot tell these two cases apart.
        RestaurantSection placeOfCooking = this.getCookingPlaceByType(placeType);
        return placeOfCooking == null ? null : placeOfCooking.getDefaultStore();
    }

    /**
     * Проверяет имеет ли секция терминал
     *
     * @param t терминал
     * @return имеет ли секция терминал
     */

    public boolean hasTerminal(Terminal t) {
        return terminals.contains(t);
    }

    /**
     * Добавляет терминал к секции
     *
     * @param t терминал
     */

    public void addTerminal(Terminal t) {
        // The section-to-terminal link is two-way: the terminal also records this section. The
        // contains check keeps a repeated add from marking a change or calling the terminal again.
        if (!terminals.contains(t)) {
            updating();
            terminals.add(t);
            t.addRestaurantSection(this);
            update();
        }
    }

    /**
     * Удаление терминала из секции
     *
     * @param t терминал
     */


    public void removeTerminal(Terminal t) {
        // The back-reference on the terminal is cleared only when the terminal was really in this
        // section, so removing an absent terminal does nothing and marks no change.
        if (terminals.remove(t)) {
            updating();
            t.removeRestaurantSection(this);
            update();
        }
    }

    /**
     * Удаление терминалов
     */

    public void removeTerminals() {
        // The loop walks a copy because removeTerminal removes from terminals, and removing from
        // the set being iterated would throw ConcurrentModificationException.
        for (Terminal t : new HashSet<>(terminals)) {
            removeTerminal(t);
        }
    }

    /**
     * Возвращает терминалы секции.
     * Добавлять и удалять терминалы следует через
     * #addTerminal
     * #removeTerminal
     *
     * @return терминалы секции
     */

    public Set<Terminal> getTerminals() {
        // This returns the live set. Changing it directly skips the terminal back-reference and
        // the updating()/update() change tracking.
        return terminals;
    }

    public boolean isShowCourses() {
        return showCourses;
    }

    // Unlike most setters here, this one does not call updating()/update(). The same holds for the
    // other bare setters in this class, including setSectionSchema and setCookingPlaceSource.
    public void setShowCourses(boolean showCourses) {
        this.showCourses = showCourses;
    }

    public boolean isMixEnbaled() {
        return mixEnabled;
    }

    public void setMixEnabled(boolean mixEnabled) {
        this.mixEnabled = mixEnabled;
    }

    public boolean isOrderItemCommentEnabled() {
        return orderItemCommentEnabled;
    }

    public void setOrderItemCommentEnabled(boolean orderItemCommentEnabled) {
        this.orderItemCommentEnabled = orderItemCommentEnabled;
    }

    public boolean isOrderItemCommentInCheque() {
        return orderItemCommentInCheque;
    }

    public void setOrderItemCommentInCheque(boolean orderItemCommentInCheque) {
        this.orderItemCommentInCheque = orderItemCommentInCheque;
    }

    public boolean payWithoutPrechequeAllowed() {
        return payWithoutPrechequeAllowed;
    }

    public void setPayWithoutPrechequeAllowed(boolean payWithoutPrechequeAllowed) {
        this.payWithoutPrechequeAllowed = payWithoutPrechequeAllowed;
    }

    public boolean getConfirmPrechequePrint() {
        return confirmPrechequePrint;
    }

    public void setConfirmPrechequePrint(boolean confirmPrechequePrint) {
        this.confirmPrechequePrint = confirmPrechequePrint;
    }

    @org.jetbrains.annotations.NotNull
    public AutoServicePrintTimeOption getAutoServicePrintOnPay() {
        return autoServicePrintOnPay;
    }

    public void setAutoServicePrintOnPay(@org.jetbrains.annotations.NotNull AutoServicePrintTimeOption autoServicePrintTimeOption) {
        updating();
        this.autoServicePrintOnPay = autoServicePrintTimeOption;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public OrderItemsGroupingType getOrderItemsGrouping() {
        return orderItemsGrouping;
    }

    public void setOrderItemsGrouping(@org.jetbrains.annotations.NotNull OrderItemsGroupingType orderItemsGroupingType) {
        updating();
        this.orderItemsGrouping = orderItemsGroupingType;
        update();
    }

    public boolean getKeepAdditionalOrder() {
        return this.keepAdditionalOrder;
    }

    public void setKeepAdditionalOrder(boolean keepAdditionalOrder) {
        this.keepAdditionalOrder = keepAdditionalOrder;
    }

    /**
     * Возвращает неизменяемую коллекцию столиков.
     *
     * @return неизменяемая коллекция.
     */
    public Collection<Table> getTables() {
        // The returned view is read-only but live, so later addTable calls show up in it.
        return Collections.unmodifiableCollection(tables);
    }

    /**
     * Добавить к коллекции столиков
     *
     * @param t столик, который надо добавить
     */
    public void addTable(Table t) {
        updating();
        tables.add(t);
        update();
    }

    /**
     * Переносит столики из переданной коллекции в секцию; переданная коллекция очищается.
     *
     * @param tables столики для добавления
     */
    @Deprecated
    public void setTables(Collection<Table> tables) {
        updating();
        // The tables are merged into the existing set rather than replacing it. The caller's
        // collection is then cleared, so it must be mutable, and passing getTables() would throw
        // on clear.
        this.tables.addAll(tables);
        tables.clear();
        update();
    }

    @Nullable
    public Store getDefaultStore() {
        return defaultStore;
    }

    public void setDefaultStore(Store store) {
        updating();
        this.defaultStore = store;
        update();
    }

    /**
     * Возвращает группу
     *
     * @return Группа
     */
    @Nullable
    public Group getGroup() {
        return group;
    }

    /**
     * Назначает группу
     *
     * @param group Группа
     */
    public void setGroup(Group group) {
        updating();
        this.group = group;
        update();
    }

    /**
     * Возвращает индекс сортировки
     *
     * @return Индекс сортировки
     */
    public Integer getIndex() {
        // The int field is boxed into an Integer, so the result is never null.
        return index;
    }

    /**
     * Назанчает индекс сортировки
     *
     * @param index Индекс сортировки
     */
    public void setIndex(int index) {
        updating();
        this.index = index;
        update();
    }

    /**
     * Геттер для схемы зала.
     *
     * @return схема зала
     */
    public RestaurantSectionSchema getSectionSchema() {
        return sectionSchema;
    }

    /**
     * Сеттер для схемы зала.
     *
     * @param sectionSchema схема зала
     */
    public void setSectionSchema(@Nullable RestaurantSectionSchema sectionSchema) {
        this.sectionSchema = sectionSchema;
    }

    public boolean isWaiterCanOpenOthersOrders() {
        return waiterCanOpenOthersOrders;
    }

    public void setWaiterCanOpenOthersOrders(boolean waiterCanOpenOthersOrders) {
        updating();
        this.waiterCanOpenOthersOrders = waiterCanOpenOthersOrders;
        update();
    }

    public boolean isRoundTablesInSectionSchema() {
        return roundTablesInSectionSchema;
    }

    public void setRoundTablesInSectionSchema(boolean roundTablesInSectionSchema) {
        updating();
        this.roundTablesInSectionSchema = roundTablesInSectionSchema;
        update();
    }

    public boolean isSeparateDishesWhenPrinting() {
        return separateDishesWhenPrinting;
    }

    public void setSeparateDishesWhenPrinting(boolean separateDishesWhenPrinting) {
        updating();
        this.separateDishesWhenPrinting = separateDishesWhenPrinting;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public PrintKitchenBarcodeType getPrintKitchenBarcodeType() {
        return this.printKitchenBarcodeType;
    }

    public void setPrintKitchenBarcodeType(@org.jetbrains.annotations.NotNull PrintKitchenBarcodeType printKitchenBarcodeType) {
        updating();
        this.printKitchenBarcodeType = printKitchenBarcodeType;
        update();
    }

    public IPrinterDevice getReservePrinter() {
        return reservePrinter;
    }

    public void setReservePrinter(IPrinterDevice reservePrinter) {
        updating();
        // Only the main element of a printer chain is stored, as for the other printers.
        this.reservePrinter = PrinterChain.getMainPrinter(reservePrinter);
        update();
    }

    public boolean isShowOrdersForAllTerminals() {
        return showOrdersForAllTerminals;
    }

    public void setShowOrdersForAllTerminals(boolean showOrdersForAllTerminals) {
        updating();
        this.showOrdersForAllTerminals = showOrdersForAllTerminals;
        update();
    }

    public ClientPriceCategory getDefaultPriceCategory() {
        return this.defaultPriceCategory;
    }

    public void setDefaultPriceCategory(ClientPriceCategory defaultPriceCategory) {
        updating();
        this.defaultPriceCategory = defaultPriceCategory;
        update();
    }

    public CookingPlaceSource getCookingPlaceSource() {
        return this.cookingPlaceSource;
    }

    public void setCookingPlaceSource(CookingPlaceSource cookingPlaceSource) {
        this.cookingPlaceSource = cookingPlaceSource;
    }

    @org.jetbrains.annotations.NotNull
    public ChequeReceiveType getChequeReceiveType() {
        return this.chequeReceiveType;
    }

    public void setChequeReceiveType(@org.jetbrains.annotations.NotNull ChequeReceiveType chequeReceiveType) {
        updating();
        this.chequeReceiveType = chequeReceiveType;
        update();
    }

    @Nullable
    public String getChequeReceiveDefaultEmail() {
        return this.chequeReceiveDefaultEmail;
    }

    public void setChequeReceiveDefaultEmail(@Nullable String chequeReceiveDefaultEmail) {
        updating();
        this.chequeReceiveDefaultEmail = chequeReceiveDefaultEmail;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSection> getAdjacentSections() {
        return this.adjacentSections;
    }

    public void setAdjacentSections(@org.jetbrains.annotations.NotNull Set<RestaurantSection> adjacentSections) {
        updating();
        // The caller's set is stored as given and not copied.
        this.adjacentSections = adjacentSections;
        update();
    }

    public void setDefaultOrderType(OrderType orderType) {
        updating();
        this.defaultOrderType = orderType;
        update();
    }

    public OrderAlertSettings getOrderAlertSettings() {
        return orderAlertSettings;
    }

    public void setOrderAlertSettings(OrderAlertSettings orderAlertSettings) {
        updating();
        this.orderAlertSettings = orderAlertSettings;
        update();
    }

    /**
     * Включена ли упаковка закзанов на секции.
     * <p>
     * Если включено, 4 этап приготовления получает название статуса "completed",
     * а этап "completed" — название статуса "packed".
     */
    public void applyPackedStatus(boolean packedStatusEnabled) {
        String cooking4Name;
        String completedName;
        // With packing on, each label moves one stage back: the COOKING_4 stage takes the
        // "completed" text and the COMPLETED stage takes the "packed" text. This is why
        // "completed" appears in the enabled branch for the fourth cooking stage.
        if (packedStatusEnabled) {
            // это не опечатка
            cooking4Name = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_completed);
            completedName = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_packed);
        } else {
            // With packing off, both stages get their own default labels back, so calling this
            // with false restores what getDefaultCookingScenario produced for these two stages.
            cooking4Name = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking4);
            completedName = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_completed);
        }

        // The label choice is made before updating() so that only the two setName calls fall
        // inside the updating()/update() pair. If kitchenProductCookingScenario is null, which can
        // happen for a section built through the no-argument constructor and never given a
        // scenario, this call throws NullPointerException.
        updating();
        kitchenProductCookingScenario.getCooking4Settings().setName(cooking4Name);
        kitchenProductCookingScenario.getCompletedSettings().setName(completedName);
        update();
    }

    // Builds all eight stages in order, from QUEUED through SERVED, each with its localized
    // default name and the flag set to true. applyPackedStatus later renames the COOKING_4 and
    // COMPLETED entries.
    private KitchenProductCookingScenario getDefaultCookingScenario() {
        KitchenProductCookingStatusSettings queuedSettings = new KitchenProductCookingStatusSettings(KitchenProductCookingStatus.QUEUED, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_queued), true);
        KitchenProductCookingStatusSettings readyForCookingSettings = new KitchenProductCookingStatusSettings(KitchenProductCookingStatus.READY_FOR_COOKING, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_readyForCooking), true);
        KitchenProductCookingStatusSettings cookingSettings = new KitchenProductCookingStatusSettings(KitchenProductCookingStatus.COOKING_1, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking1), true);
        KitchenProductCookingStatusSettings cooking2Settings = new KitchenProductCookingStatusSettings(KitchenProductCookingStatus.COOKING_2, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking2), true);
        KitchenProductCookingStatusSettings cooking3Settings = new KitchenProductCookingStatusSettings(KitchenProductCookingStatus.COOKING_3, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking3), true);
        KitchenProductCookingStatusSettings cooking4Settings = new KitchenProductCookingStatusSettings(KitchenProductCookingStatus.COOKING_4, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking4), true);
        KitchenProductCookingStatusSettings completed = new KitchenProductCookingStatusSettings(KitchenProductCookingStatus.COMPLETED, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_completed), true);
        KitchenProductCookingStatusSettings served = new KitchenProductCookingStatusSettings(KitchenProductCookingStatus.SERVED, LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_served), true);
        return new KitchenProductCookingScenario(
                queuedSettings,
                readyForCookingSettings,
                cookingSettings,
                cooking2Settings,
                cooking3Settings,
                cooking4Settings,
                completed,
                served
        );
    }

    @Override
    protected String toStringOverride() {
        // A missing group is printed as the text "null" rather than causing a
        // NullPointerException.
        return String.format("%s {name='%s', group='%s', index=%d}",
                Entity.defaultToString(this),
                getName(),
                group == null ? "null" : group.getName(),
                index);
    }
}
