/*
 * Persisted inventory-result event for one product in one store, holding the counted amount and
 * the accounts for surplus and shortage. processRules reads the product's current total in the
 * store at the event date through TransactionsDao. It picks the surplus or shortage account by the
 * sign of the difference and saves a ProductInventoryCorrection. When the event's own account is
 * null, the cafe's default inventory account is used instead. reprocess first removes the existing
 * correction through undoProcess and then runs processRules again.
 */
package resto.back.store;

import com.google.common.annotations.VisibleForTesting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.dao.LoadedStoreEvents;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.CafeSetup;
import resto.utils.DateUtils;

/**
 * Событие «Результат инвентаризации».
 *
 * При обработке событие создаёт дочернюю транзакцию, которая
 * корректирует количество товара на складе до требуемого.
 * Коррекция проходит через один из балансовых аккаунтов
 * (излишков или недостач).
 */
@Entity
@AccessType("field")
@RootCachedEntity(loader = RestoEventLoader.class)
@TableIndexes({
    @TableIndex(columnNames = {"inventory_id"}),
    @TableIndex(columnNames = {"store", "date"}, clustered = true)
})
public class ProductInventoryEvent extends RestoEvent {
    public static final Property<Guid> INVENTORY_ID = new Property<>("inventoryId");
    public static final Property<Guid> INVENTORY_ITEM_ID = new Property<>("inventoryItemId");
    public static final Property<Store> STORE = new Property<>("store");
    public static final Property<Product> PRODUCT = new Property<>("product");

    // Column name matches the inventory_id index declared on the class.
    @Column(name = "inventory_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid inventoryId;
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid inventoryItemId;
    private String inventoryNumber;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    // Target quantity of the product in the store, compared with the actual total when rules are
    // processed.
    private BigDecimal amountRequired;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountSurplus;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountShortage;

    // эта концепция передаётся в создаваемую корректирующую транзакцию
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Conception conception;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid sessionId;

    protected ProductInventoryEvent() {
    }

    // Builds the event from an incoming inventory document and one of its items. Date, store and
    // accounts go through the testing constructor, and the document ids, number, conception and
    // session are copied afterwards. The correction later copies those ids into its transaction.
    public ProductInventoryEvent(
        @NotNull IncomingInventory inventory,
        @NotNull IncomingInventoryItem item,
        @NotNull Product product,
        @NotNull BigDecimal amountRequired)
    {
        this(
            inventory.getDateIncoming(),
            inventory.getStore(),
            product,
            amountRequired,
            inventory.getAccountSurplus(),
            inventory.getAccountShortage());

        this.inventoryId = inventory.getId();
        this.inventoryNumber = inventory.getDocumentNumber();
        this.conception = inventory.getConception();
        this.sessionId = inventory.getSessionId();
        this.inventoryItemId = item.getId();
    }

    /**
     * Тестирование
     */
    @VisibleForTesting
    public ProductInventoryEvent(
        @NotNull Date date,
        @NotNull Store store,
        @NotNull Product product,
        @NotNull BigDecimal amountRequired,
        @NotNull Account accountSurplus,
        @NotNull Account accountShortage)
    {
        super(date);
        this.store = store;
        this.product = product;
        this.amountRequired = amountRequired;

        this.accountSurplus = accountSurplus;
        this.accountShortage = accountShortage;
    }

    /**
     * Конструктор для создания заглушки.
     */
    public ProductInventoryEvent(Store store, Product product, LoadedStoreEvents.ProductInventoryEventStubCreationToken token) {
        this.store = store;
        this.product = product;
    }

    public int getItemsCount() {
        return 0;
    }

    public Guid getInventoryId() {
        return inventoryId;
    }

    public Guid getInventoryItemId() {
        return inventoryItemId;
    }

    public String getInventoryNumber()
    {
        return inventoryNumber;
    }

    public Store getStore() {
        return store;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmountRequired() {
        return amountRequired;
    }

    public Account getAccountSurplus() {
        return accountSurplus;
    }

    public Account getAccountShortage() {
        return accountShortage;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    /**
     * Удаляет результаты обработки данного события.
     * Используется перед переобработкой.
     */
    public void undoProcess() {
        // The DAO is looked up from the service locator on each call rather than held in a field.
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        transactionsDao.deleteInventoryCorrection(this);
    }

    /**
     * Удаляет прежнюю корректировку и создаёт её заново.
     */
    public void reprocess() {
        // Undo must come first so that the previous correction is deleted before a new one is
        // saved.
        undoProcess();
        processRules();
    }

    public void processRules() {
        // Если требуемое количество не меньше фактического, разница идёт на счёт излишков,
        // иначе — на счёт недостач.
        BigDecimal amountActual = RestoServiceLocator.get(TransactionsDao.class)
            .getTotalAmount(getDate(), getStore(), getProduct());

        // Example: required 10, actual 12 gives -2, a negative sign, so the shortage account is
        // used; required 15, actual 12 gives 3 and the surplus account. A zero difference also
        // takes the surplus branch and still saves a correction.
        BigDecimal difference = amountRequired.subtract(amountActual);
        Account toAccount = difference.signum() >= 0
            ? accountSurplus != null ? accountSurplus : CafeSetup.getCafe().getAccounts().getInventorySurplus()
            : accountShortage != null ? accountShortage : CafeSetup.getCafe().getAccounts().getInventoryShortage();
        // Negation makes the store-side amount actual minus required: +2 in the shortage example
        // above and -3 in the surplus one.
        updateCorrection(toAccount, getDate(), difference.negate());
    }

    private void updateCorrection(Account toAccount, Date date, BigDecimal amount) {
        ProductInventoryCorrection newCorrection = new ProductInventoryCorrection(
            date,
            toAccount,
            amount,
            this);
        // The correction's department is taken from the event's store.
        newCorrection.setDepartment(store.getDepartment());
        newCorrection.save();
    }

    @Override
    protected String toStringOverride() {
        // Guards against a null date so toString works on events built without one.
        String formatedDate = getDate() == null ? null : DateUtils.TIMESTAMP_FORMAT.format(getDate());
        return String.format("%s{date: %s, store: %s, product: %s, amountRequired: %s}",
            super.toStringOverride(), formatedDate, store, product, amountRequired);
    }
}
