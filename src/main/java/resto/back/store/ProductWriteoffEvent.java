/*
 * A persisted event for one product line written off by an assembly writeoff document. It records
 * what is taken, from which store, and to which account or counteragent. The constructor copies
 * the date, ids, number, conception and session from the document, and the product, size, factor
 * and amount from the item. The static Property constants name the mapped fields for queries.
 * ProductWriteoffTransaction builds its from and to parts from this event. undoProcess deletes the
 * transactions found for the event, and negate flips the sign of its amount.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.config.Conception;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

/**
 * Событие списания продукта.
 */
@Entity
@RootCachedEntity(loader = RestoEventLoader.class)
@AccessType("field")
@TableIndexes({
        // Lookups by document id are indexed. Lookups by store and date use the clustered index.
        @TableIndex(columnNames = "writeoffDocumentId"),
        @TableIndex(columnNames = {"storeFrom", "date"}, clustered = true)
})
@Sparse(
    exceptColumns = {
        "date",
        "storeFrom",
        "accountTo",
        "product",
        "writeoffDocumentId",
        "documentItemId",
        "writeoffDocumentNumber"
    }
)
public class ProductWriteoffEvent extends RestoEvent implements WithProductSize {

    /**
     * Тип списания.
     */
    public static final IndexedProperty<TransactionType> TYPE = new IndexedProperty<>("type");

    public static final Property<Product> PRODUCT = new Property<>("product");

    // The product received on the incoming side when it differs from the written-off one; see
    // getIncomingProduct.
    public static final Property<Product> INCOMING_OVERRIDE_PRODUCT = new Property<>("incomingOverrideProduct");

    public static final ComparableProperty<Decimal> AMOUNT = new ComparableProperty<>("amount");

    public static final Property<Store> STORE_FROM = new Property<>("storeFrom");

    public static final Property<Account> ACCOUNT_TO = new Property<>("accountTo");

    public static final Property<Account> COUNTERAGENT_TO = new Property<>("counteragentTo");

    public static final Property<RestaurantSection> COOKING_PLACE = new Property<>("cookingPlace");

    /**
     * id смены, в которой был списан продукт.
     */
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");

    /**
     * Id документа списания.
     */
    public static final Property<Guid> WRITEOFF_DOCUMENT_ID = new Property<>("writeoffDocumentId");

    /**
     * Id позиции документа, которому соответствует это событие.
     */
    public static final Property<Guid> DOCUMENT_ITEM_ID = new Property<>("documentItemId");

    // Stored through a custom mapping type in a column of at most 20 characters.
    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 20)
    private TransactionType type;

    // списываемый продукт
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    // Copied from the item as is; it stays null for products without a size.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private ProductSize productSize;

    // Marked non-null for both validation and code. The main constructor fills it from the item,
    // while the no-argument constructor sets it to null.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountFactor;

    // продукт, подменяющий исходный на стороне прихода
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Product incomingOverrideProduct;

    // Held as Decimal. The constructor converts the item amount into Decimal, and getAmount
    // converts it back to BigDecimal.
    @Type(type = "resto.db.hibernate.type.DecimalType")
    private Decimal amount;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store storeFrom;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User counteragentTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection cookingPlace;

    // This field alone gets the explicit column name session_id.
    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid writeoffDocumentId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid documentItemId;

    // The document number, copied at construction alongside the document id.
    private String writeoffDocumentNumber;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;

    protected ProductWriteoffEvent(){
        this.amountFactor = null;
    }

    // The event date is the document's incoming date. cookingPlace and incomingOverrideProduct are
    // not set here and stay null until their setters run.
    public <TItem extends AssemblyWriteoffItem> ProductWriteoffEvent(TransactionType type, Store from, Account to, User counteragentTo,
                                                                     @org.jetbrains.annotations.NotNull AssemblyWriteoffDocument<TItem> doc,
                                                                     @org.jetbrains.annotations.NotNull TItem item) {
        super(doc.getDateIncoming());

        this.type = type;

        storeFrom = from;
        accountTo = to;
        this.counteragentTo = counteragentTo;

        product = item.getProduct();
        productSize = item.getProductSize();
        amountFactor = item.getAmountFactor();
        // The item's amount factor is stored separately in amountFactor and is not multiplied into
        // this amount.
        amount = Decimal.valueOf(item.getAmount());
        writeoffDocumentId = doc.getId();
        conception = doc.getConception();
        writeoffDocumentNumber = doc.getDocumentNumber();
        documentItemId = item.getId();

        sessionId = doc.getSessionId();
    }

    public int getItemsCount() {
        return 0; // Списание не содержит позиций
    }

    public Guid getSessionId() {
        return sessionId;
    }

    // The change is made between updating() and update(), in the same way as negate.
    public void setSessionId(Guid sessionId) {
        updating();
        this.sessionId = sessionId;
        update();
    }

    // Calls toBigDecimal on amount, so amount must be set before this is called.
    public BigDecimal getAmount() {
        return amount.toBigDecimal();
    }

    public Store getStoreFrom() {
        return storeFrom;
    }

    public Account getAccountTo() {
        return accountTo;
    }

    public User getCounteragentTo() {
        return counteragentTo;
    }

    public RestaurantSection getCookingPlace() {
        return cookingPlace;
    }

    public void setCookingPlace(RestaurantSection cookingPlace) {
        this.cookingPlace = cookingPlace;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    public boolean isProduction() {
        return type == TransactionType.PRODUCTION;
    }

    // TRANSFORMATION counts as zero produced; every other type reports the full amount. Example:
    // an amount of 5 gives 0 for TRANSFORMATION and 5 for PRODUCTION.
    public BigDecimal getProductionAmount() {
        return type == TransactionType.TRANSFORMATION ? BigDecimal.ZERO : getAmount();
    }

    // Gets the entity manager and transactions DAO from the service locator, then deletes every
    // transaction the DAO returns for this event. The event itself stays.
    public void undoProcess() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        em.deleteAll(transactionsDao.getByWriteoffEvent(this));
    }

    public String getWriteoffDocumentNumber() {
        return writeoffDocumentNumber;
    }

    public Guid getWriteoffDocumentId() {
        return writeoffDocumentId;
    }

    public Guid getDocumentItemId() {
        return documentItemId;
    }

    public TransactionType getType() {
        return type;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    // The amount goes through DecimalUtils.nullSafeNegate inside updating()/update(). Example: 3
    // becomes -3.
    public void negate() {
        updating();
        amount = DecimalUtils.nullSafeNegate(amount);
        update();
    }

    public Product getIncomingOverrideProduct() {
        return incomingOverrideProduct;
    }

    public void setIncomingOverrideProduct(Product incomingOverrideProduct) {
        this.incomingOverrideProduct = incomingOverrideProduct;
    }

    // Falls back to the written-off product when no override is set. The incoming part of
    // ProductWriteoffTransaction uses this value.
    public Product getIncomingProduct() {
        return incomingOverrideProduct == null ? product : incomingOverrideProduct;
    }
}
