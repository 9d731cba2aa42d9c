/*
 * Stores one order line of a paid order as a sale record. The constructors copy order-level data
 * from an OrderPaymentEvent and line-level data from an OrderEntry, resolve the cooking place and
 * its default store, and derive the VAT, discount and increase percents. They finish with
 * recomputeSums, which fills the money totals. getDocumentProcessor later uses product type,
 * cashdesk purchase, deletion status, write-off payment type and removal type to choose the
 * processor that turns the record into store documents. The static Property and Criterion
 * constants name mapped fields for Hibernate queries, and UpgradeHelper fills or corrects fields
 * left empty in older rows.
 */
package resto.back.sales;

import com.google.common.base.Function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.CallbackException;
import org.hibernate.Session;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.LazyToOne;
import org.hibernate.annotations.LazyToOneOption;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.bytecode.javassist.FieldHandled;
import org.hibernate.bytecode.javassist.FieldHandler;
import org.hibernate.classic.Lifecycle;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductType;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.back.store.TaxCategory;
import resto.back.store.WithSplitVat;
import resto.back.store.dao.LoadedProductsDao;
import resto.back.store.dao.LoadedStoreEvents;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.UncheckedReference;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.StoreBase;
import resto.front.CafeSessionProperties;
import resto.front.ServiceFee;
import resto.front.ServiceFeeStrategy;
import resto.front.User;
import resto.front.card.DiscountCardType;
import resto.front.card_processing.CardOperationOrderItem;
import resto.front.order.ChoiceOrderItem;
import resto.front.order.OrderDeletionMethod;
import resto.front.order.OrderEntry;
import resto.front.order.OrderItem;
import resto.front.order.OrderSumCorrection;
import resto.front.order.RemovalType;
import resto.front.order.discount.Discount;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.front.processing.BuyAtFrontIncomingInvoiceProcessor;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.IncomingServiceDocumentProcessor;
import resto.front.processing.OutgoingServiceDocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.SalesDocumentProcessor;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.SalesUtil;

@Entity
@RootCachedEntity(loader = LoadedStoreEvents.ItemSaleEventsLoader.class)
@AccessType("field")
@TableIndexes({
        // The clustered index orders rows by date then orderId, and on PostgreSQL it also carries
        // deletedWithWriteoff. The filtered index covers only rows whose discountSums column is
        // set, and the personal report index includes the columns that report reads so it can be
        // answered from the index.
        @TableIndex(columnNames = {"date", "orderId"}, postgresColumnNames = {"date", "orderId", "deletedWithWriteoff"}, clustered = true),
        @TableIndex(columnNames = "orderId"),
        @TableIndex(columnNames = "session_id"),
        @TableIndex(name = "ItemSaleEvent_ItemSaleEventDiscount", columnNames = {"date", "id"}),
        @TableIndex(name = "ItemSaleEvent_DbGuidsFilter", columnNames = {"id"}, filteringCondition = "discountSums IS NOT NULL"),
        @TableIndex(name = "ItemSaleEvent_PersonalReport", columnNames = {"waiter", "date", "department"},
                includedColumnNames = {"deletedWithWriteoff", "orderId", "dishDiscountSum"})
})
@Sparse
@XmlRootElement
@FrontSourceEntity(override = {
        "      date    ? getSessionOperationalDay(itemSaleEvent.getSessionId())",
        "conception    ?             getSaleEventConception(session, saleEvent)",
        "     store null                         cookingPlace.getDefaultStore()"
})
public class ItemSaleEvent extends RestoEvent implements Lifecycle, FieldHandled, IncentiveBase, WithDocumentProcessor, StoreBase, WithSplitVat {
    // Each Property wraps a mapped property path for building Hibernate criteria, so renaming a
    // field means updating the matching string here.
    public static final Property<DishDeletionStatus> DELETED_WITH_WRITEOFF = new Property<>("deletedWithWriteoff");
    public static final Property<User> WAITER = new Property<>("waiter");
    // The dotted path reaches into the embedded session component rather than a field of this
    // class.
    public static final Property<Guid> SESSION_ID = new Property<>("session.id");
    public static final Property<Account> PAYMENT_SYSTEM_ACCOUNT = new Property<>("paymentSystemAccount");
    public static final Property<Conception> CONCEPTION = new Property<>("conception");
    public static final Property<Boolean> PROCESSED = new Property<>("processed");
    public static final Property<Boolean> NDS_ENABLED = new Property<>("ndsEnabled");
    public static final Property<Product> SOLD_WITH_DISH = new Property<>("soldWithDish");
    public static final Property<Guid> SOLD_WITH_ITEM = new Property<>("soldWithItem");
    public static final Property<RemovalType> REMOVAL_TYPE = new Property<>("removalType");
    public static final Property<Product> DISH_INFO = new Property<>("dishInfo");
    public static final Property<ProductSize> DISH_SIZE = new Property<>("dishSize");
    // The write-off payment type is an IndexedProperty, unlike the plain Property constants around
    // it.
    public static final IndexedProperty<PaymentType> WRITOFF_PAYMENT_TYPE = new IndexedProperty<>("writeoffPaymentType");
    public static final Property<Store> STORE = new Property<>("store");
    public static final Property<Guid> ORDER_ID = new Property<>("orderId");
    public static final Property<Guid> ORDER = new Property<>("order");
    // This is another dotted path into the embedded session, typed as comparable so it can be used
    // in range restrictions.
    public static final ComparableProperty<Integer> SESSION_NUMBER = new ComparableProperty<>("session.number");
    public static final ComparableProperty<BigDecimal> DISH_DISCOUNT_SUM = new ComparableProperty<>("dishDiscountSum");
    public static final ComparableProperty<BigDecimal> NDS_SUM = new ComparableProperty<>("ndsSum");
    public static final ComparableProperty<BigDecimal> NDS = new ComparableProperty<>("nds");
    public static final ComparableProperty<BigDecimal> DISH_SUM = new ComparableProperty<>("dishSum");
    public static final ComparableProperty<BigDecimal> DISH_PLAN_AMOUNT = new ComparableProperty<>("dishPlanAmount");
    public static final ComparableProperty<BigDecimal> DISH_AMOUNT = new ComparableProperty<>("dishAmount");
    public static final ComparableProperty<BigDecimal> DISH_PRICE = new ComparableProperty<>("dishPrice");
    public static final ComparableProperty<Date> OPEN_TIME = new ComparableProperty<>("openTime");
    public static final ComparableProperty<Date> PRINT_TIME = new ComparableProperty<>("printTime");
    // A null deletedWithWriteoff counts as not deleted, which matches getDeletedWithWriteoff
    // mapping null to NOT_DELETED in Java.
    public static final Criterion CRITERION_NOT_DELETED = Restrictions.disjunction()
            .add(DELETED_WITH_WRITEOFF.isNull())
            .add(DELETED_WITH_WRITEOFF.isEqualTo(DishDeletionStatus.NOT_DELETED));
    // Extends the not-deleted test with rows deleted with write-off, so it drops only
    // DELETED_WITHOUT_WRITEOFF rows and any other status values.
    public static final Criterion CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF = Restrictions.disjunction()
            .add(CRITERION_NOT_DELETED)
            .add(DELETED_WITH_WRITEOFF.isEqualTo(DishDeletionStatus.DELETED_WITH_WRITEOFF));
    // These Guava Function adapters read values through the getters. The amount and discount-sum
    // functions therefore return whatever the not-null getters return, not the raw fields.
    public static final Function<ItemSaleEvent, BigDecimal> FUNCTION_DISH_AMOUNT = event -> event.getDishAmount();
    public static final Function<ItemSaleEvent, BigDecimal> FUNCTION_DISH_DISCOUNT_SUM = event -> event.getDishDiscountSum();
    public static final Function<ItemSaleEvent, Guid> FUNCTION_ORDER_ID = event -> event.getOrderId();
    // Holds the record-format marker. The (Guid, Date) constructor and the order-based
    // constructors set it to V_8_7, while the no-argument constructor leaves it null.
    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private SalesVersionCompatibility versionCompatibility;
    // This handler is attached by Javassist bytecode enhancement for the lazy order reference. It
    // is transient and @Transient, so it is neither persisted nor serialized.
    @Transient
    @Nullable
    private transient FieldHandler fieldHandler;
    // This field is filled from the card payment system's account when the line is a
    // CardOperationOrderItem whose payment system is set.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account paymentSystemAccount;
    // The order identifier is the persisted column that the lazy order association below joins on.
    @XmlElement
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;
    // This is a read-only association to the payment event, matched on both orderId and date. Both
    // join columns are non-insertable and non-updatable, so the columns are written only through
    // orderId and the inherited date.
    @XmlElement
    @XmlIDREF
    @ManyToOne(fetch = FetchType.LAZY)
    @LazyToOne(LazyToOneOption.NO_PROXY)
    @Fetch(FetchMode.SELECT)
    @JoinColumns({
            @JoinColumn(name = "orderId", referencedColumnName = "`order`", insertable = false, updatable = false),
            @JoinColumn(name = "date", referencedColumnName = "date", insertable = false, updatable = false),
    })
    @Cascade({})
    @UncheckedReference
    @DefaultNull
    @org.jetbrains.annotations.NotNull
    @SuppressWarnings({"UnusedDeclaration"})
    private OrderPaymentEvent order;
    // These are session properties embedded in this row's table, reached by the SESSION_ID and
    // SESSION_NUMBER paths.
    @NotNull
    @Embedded
    @org.jetbrains.annotations.NotNull
    private CafeSessionProperties session;
    // The constructor requires this field; a null cooking place type makes construction fail
    // before the cooking place is resolved.
    @XmlElement
    @XmlIDREF
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CookingPlaceType cookingPlaceType;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection cookingPlace;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection restaurantSection;
    // The constructor takes the store from the cooking place's default store. getStore falls back
    // to that same store when this field is null.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;
    // No code in the shown paths sets the destination store except its setter.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Store storeTo;
    // This field is set by the constructor only for on-the-house (write-off) orders. It drives the
    // full discount, isDeletionOrWriteoff and the choice of document processor.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PaymentType writeoffPaymentType;
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid paymentTransactionId;
    @XmlElement
    private Date openTime;
    @XmlElement
    private Date printTime;
    @XmlElement
    private Date deliverTime;
    @XmlElement
    private int orderNum;
    // Nullable Boolean with a false column default; isOrderBanquet reads null as false.
    @DefaultBool(false)
    private Boolean orderBanquet = false;
    @XmlElement
    @Nullable
    private String tableNum;
    @XmlElement
    @DefaultNull
    private String comment;
    @XmlElement
    @DefaultNull
    private String deletionComment;
    @XmlElement
    @XmlIDREF
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product dishInfo;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ProductSize dishSize;
    @XmlElement
    private BigDecimal dishPrice;
    @XmlElement
    private BigDecimal dishAmount;
    @XmlElement
    private BigDecimal dishPlanAmount;
    @XmlElement
    private BigDecimal dishSum;
    @XmlElement
    private BigDecimal discount;
    @XmlElement
    private BigDecimal discountSum;
    @XmlElement
    private BigDecimal increase;
    @XmlElement
    private BigDecimal increaseSum;
    // The per-DiscountType breakdown is stored as XML in one column. When it is present,
    // UpgradeHelper derives discountSum and increaseSum from it.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "ItemSaleEvent"),
            @Parameter(name = "fieldName", value = "discountSums")
    })
    @DefaultNull
    @Nullable
    private DiscountSums discountSums;
    @XmlElement
    private BigDecimal dishDiscountSum;
    // Holds the VAT percent, which the constructor takes from the item or, for card operations,
    // from the payment system. recomputeSums reads it to compute ndsSum.
    @XmlElement
    @DefaultNumber(0)
    private BigDecimal nds;
    @XmlElement
    @DefaultNumber(0)
    private BigDecimal ndsSum;
    @XmlElement
    @DefaultNumber(0)
    private BigDecimal ndsSumFiscal;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory taxCategory;
    // Backs isSplitVat from WithSplitVat; its setter is bracketed by updating()/update().
    @DefaultBool(false)
    private boolean splitVat = false;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User waiter;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User incomeSupplier;
    @XmlElement
    private int prechequeGuestNum;
    @XmlElement
    private String deletionMethodId;
    @XmlElement
    private Integer removalTypeId;
    // The constructor stores both this entity and its local id in removalTypeId. The setters
    // change each one separately.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RemovalType removalType;
    // Null in stored rows is read as NOT_DELETED by the getter and by CRITERION_NOT_DELETED.
    @XmlElement
    private DishDeletionStatus deletedWithWriteoff;
    @XmlElement
    @XmlIDREF
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product soldWithDish;
    // Holds the result of StoreUtil.isUsingCostsWithoutNds for the line's store, computed once at
    // construction.
    @DefaultBool(false)
    private Boolean ndsEnabled = false;
    // This is the id of the main sale event for a choice (modifier) line, and it is also returned
    // by getParentId.
    @XmlElement
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid soldWithItem;
    // isProcessed treats only an explicit FALSE as unprocessed, so a null loaded from the database
    // reads as processed.
    @DefaultNull
    private Boolean processed = Boolean.FALSE;
    // Declared as Boolean so older rows can hold null until
    // UpgradeHelper.initBoughtFromCashdeskIfNull fills it. isBoughtFromCashdesk unboxes it.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Boolean boughtFromCashdesk;
    // The conception stays null through construction and is set only by setConception.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;

    // Leaves every not-null-annotated field null, including versionCompatibility, for the
    // no-argument construction path. Unlike the (Guid, Date) constructor, it does not set V_8_7.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ItemSaleEvent() {
        orderId = null;
        session = null;
        dishInfo = null;
        boughtFromCashdesk = null;
        versionCompatibility = null;
    }

    // Creates an empty record with a given id and date. Only versionCompatibility is filled, and
    // the caller must set the other required fields through the setters.
    public ItemSaleEvent(Guid id, Date date) {
        super(id, date);
        orderId = null;
        session = null;
        dishInfo = null;
        boughtFromCashdesk = null;
        this.versionCompatibility = SalesVersionCompatibility.V_8_7;
    }

    // Builds a regular order line, then overwrites deliverTime with the item's own deliver time.
    // The shared constructor had set deliverTime from the order date, so these assignments must
    // stay after the this(...) call.
    public ItemSaleEvent(OrderPaymentEvent _orderEvent, OrderItem item, boolean storno, boolean _isTaxCategoryFromPriceListLicensed) {
        this(_orderEvent, (OrderEntry) item, storno, _isTaxCategoryFromPriceListLicensed);
        printTime = item.getPrintTime();
        deliverTime = item.getDeliverTime();
        prechequeGuestNum = item.getPrechequeGuestNum();
    }

    // Builds a choice (modifier) line and ties it to its main line. It copies the main line's
    // print and deliver times and guest number, and records the main dish and the main event's id
    // in soldWithDish and soldWithItem.
    public ItemSaleEvent(OrderPaymentEvent _orderEvent, ChoiceOrderItem item, boolean storno, ItemSaleEvent mainSaleEvent, boolean _isTaxCategoryFromPriceListLicensed) {
        this(_orderEvent, item, storno, _isTaxCategoryFromPriceListLicensed);
        printTime = mainSaleEvent.getPrintTime();
        deliverTime = mainSaleEvent.getDeliverTime();
        prechequeGuestNum = mainSaleEvent.getPrechequeGuestNum();
        soldWithDish = mainSaleEvent.getDishInfo();
        soldWithItem = mainSaleEvent.getId();
    }

    // Shared construction path. Order-level fields come from the payment event and line-level
    // fields from the entry, the cooking place and store are resolved, and percents are set.
    // recomputeSums runs last because it reads price, amount, discount, increase and nds.
    private ItemSaleEvent(OrderPaymentEvent _orderEvent, OrderEntry item, boolean storno, boolean _isTaxCategoryFromPriceListLicensed) {
        super(_orderEvent.getDate());
        this.versionCompatibility = SalesVersionCompatibility.V_8_7;
        // Order identity, open time, number, banquet flag and table are copied from the payment
        // event, so every line of an order shares them.
        orderId = _orderEvent.getOrderId();
        openTime = _orderEvent.getOpenTime();
        orderNum = _orderEvent.getOrderNum();
        orderBanquet = _orderEvent.isBanquet();
        tableNum = _orderEvent.getTableNum();

        dishInfo = item.getDish();
        dishPrice = item.getPrice();
        // For a storno (reversal) the amount is negated, so a 2-unit storno stores -2 and the sums
        // derived from it come out negative too.
        dishAmount = storno(storno, item.getAmount());
        deletionMethodId = item.getDeletionMethod() != null ? item.getDeletionMethod().getId() : null;

        // This stays null only when the item has no dish. The cashdesk flag is taken from the
        // product at sale time and does not follow later product changes.
        boughtFromCashdesk = dishInfo == null ? null : dishInfo.isCanBuyFromCashdesk();

        // Deletion status is decided from the deletion method: no method gives NOT_DELETED, and a
        // method that writes off gives DELETED_WITH_WRITEOFF. Any other method gives
        // DELETED_WITHOUT_WRITEOFF.
        final OrderDeletionMethod deletionMethod = item.getDeletionMethod();
        if (deletionMethod != null) {
            if (deletionMethod.isShouldWriteoff()) {
                deletedWithWriteoff = DishDeletionStatus.DELETED_WITH_WRITEOFF;
            } else {
                deletedWithWriteoff = DishDeletionStatus.DELETED_WITHOUT_WRITEOFF;
            }
        } else {
            deletedWithWriteoff = DishDeletionStatus.NOT_DELETED;
        }
        // removalType must be set before isDeletionOrWriteoff is called below, because that check
        // reads it.
        removalType = item.getRemovalType();
        removalTypeId = removalType != null ? removalType.getLocalId() : null;

        restaurantSection = _orderEvent.getRestaurantSection();

        // The write-off payment type is copied only for on-the-house orders. Like removalType, it
        // has to be set before the discount is chosen.
        final boolean onTheHouseSale = _orderEvent.isWriteoff();
        if (onTheHouseSale) {
            writeoffPaymentType = _orderEvent.getWriteoffPaymentType();
        }

        // A deleted or written-off line takes Discount.FULL_DISCOUNT instead of the order's
        // discount. Otherwise the order discount applies, and a missing one gives a zero percent.
        final OrderSumCorrection saleDiscount = isDeletionOrWriteoff()
                ? Discount.FULL_DISCOUNT
                : _orderEvent.getDiscount();

        discount = saleDiscount != null
                ? saleDiscount.getPercent()
                : BigDecimal.ZERO;

        // The increase is stored as a negated percent. For example, an order increase of 10 is
        // kept as -10, which is the form passed to SalesUtil.applyDiscountAndIncrease in
        // recomputeSums.
        increase = _orderEvent.getIncrease() != null
                ? _orderEvent.getIncrease().getPercent().negate()
                : BigDecimal.ZERO;

        session = _orderEvent.getSession();

        // The cooking place type is checked first so that a null type fails with a clear message
        // before the cooking place lookup runs.
        cookingPlaceType = item.getCookingPlaceType();
        if (cookingPlaceType == null) {
            throw Exceptions.illegalArgument("cookingPlaceType == null for %s", item);
        }

        // The supplier defers building the error message until the lookup fails, and the message
        // reads dishInfo, which has already been set above.
        cookingPlace = getCookingPlaceStrict(_orderEvent, cookingPlaceType,
                () -> RestoException.format("Cannot resolve cooking place, product:[%s] '%s', restaurantSection: %s",
                        dishInfo.getId(),
                        dishInfo,
                        _orderEvent.getRestaurantSection()));

        // The store depends on the resolved cooking place, and ndsEnabled below depends on this
        // store, so these three steps must keep their order.
        store = cookingPlace.getDefaultStore();

        waiter = _orderEvent.getWaiter();
        // Defaults the deliver time to the order date. The public constructors that call this one
        // then replace it with the item's or main line's deliver time.
        deliverTime = _orderEvent.getDate();
        ndsEnabled = StoreUtil.isUsingCostsWithoutNds(store);

        // The flag passed here decides whether the item may take its VAT percent from the price
        // list's tax category.
        nds = item.getVatPercent(_isTaxCategoryFromPriceListLicensed);
        if (item instanceof CardOperationOrderItem) {
            final PaymentSystem paymentSystem = ((CardOperationOrderItem) item).getPaymentSystem();
            // A set payment system's VAT replaces the item's VAT percent set just above.
            loadPaymentSystemData(paymentSystem);
        }

        // Runs last so the totals reflect any VAT percent replaced by the payment system.
        recomputeSums();
    }


    // Looks up the cooking place of the given type in the order's restaurant section. If none
    // exists, it throws the exception from the supplier instead of returning null, so callers
    // always get a non-null section.
    public static RestaurantSection getCookingPlaceStrict(
            @org.jetbrains.annotations.NotNull OrderPaymentEvent orderPaymentEvent,
            @org.jetbrains.annotations.NotNull CookingPlaceType typeArg,
            Supplier<RestoException> exceptionSupplier) {
        // The payment event's restaurant section is dereferenced without a check, so it must be
        // non-null here.
        final RestaurantSection returnValue = orderPaymentEvent.getRestaurantSection().getCookingPlaceByType(typeArg);
        if (returnValue == null) {
            throw exceptionSupplier.get();
        }
        return returnValue;
    }

    // Always reports zero items for a sale line.
    public int getItemsCount() {
        return 0;
    }


    // In the Hibernate classic Lifecycle contract, returning false from onSave, onUpdate and
    // onDelete lets the operation go ahead without a veto.
    public boolean onSave(Session s) throws CallbackException {
        return false;
    }


    public boolean onUpdate(Session s) throws CallbackException {
        return false;
    }


    public boolean onDelete(Session s) throws CallbackException {
        return false;
    }


    // Clears the lazy order field each time the entity is loaded.
    public void onLoad(Session s, Serializable id) {
        order = null;
    }

    // These two methods implement FieldHandled so bytecode enhancement can attach and read the
    // handler used for lazy field access.
    @Override
    public FieldHandler getFieldHandler() {
        return fieldHandler;
    }

    @Override
    public void setFieldHandler(FieldHandler fieldHandler) {
        this.fieldHandler = fieldHandler;
    }

    // Returns the same field as getVersionCompatibility. The only difference is the not-null
    // annotation, which holds for records built by the public constructors.
    @org.jetbrains.annotations.NotNull
    public SalesVersionCompatibility getVersionCompatibilityStrict() {
        return this.versionCompatibility;
    }

    @Nullable
    public SalesVersionCompatibility getVersionCompatibility() {
        return this.versionCompatibility;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return this.orderId;
    }

    // the lazy order reference is read and written through the field handler when one is attached
    @Deprecated
    @SuppressWarnings("unused")
    private
    @org.jetbrains.annotations.NotNull
    OrderPaymentEvent getOrder() {
        return fieldHandler == null
                ? this.order
                : (OrderPaymentEvent) fieldHandler.readObject(this, "order", this.order);
    }


    @Deprecated
    @SuppressWarnings("unused")
    private
    void setOrder(@org.jetbrains.annotations.NotNull OrderPaymentEvent order) {
        this.order = fieldHandler == null
                ? order
                : (OrderPaymentEvent) fieldHandler.writeObject(this, "order", this.order, order);
    }

    // The parent of a choice line is the main sale event recorded in soldWithItem; regular lines
    // return null.
    @Override
    @Nullable
    public Guid getParentId() {
        return getSoldWithItem();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return getDishInfo();
    }

    @Override
    @Nullable
    public ProductSize getProductSize() {
        return getDishSize();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return getDishAmount();
    }

    // A null payment system leaves both the account and the item's VAT percent unchanged.
    // Otherwise both are replaced.
    private void loadPaymentSystemData(PaymentSystem paymentSystem) {
        if (paymentSystem == null) {
            return;
        }
        paymentSystemAccount = paymentSystem.getAccount();
        nds = paymentSystem.getNdsPercent();
    }

    // Recomputes the derived totals in dependency order: line sum, then the sum after discount and
    // increase, then VAT on that sum. The setters for price, amount, discount and increase do not
    // call this, so callers must run it after changing them.
    public void recomputeSums() {
        // OrderEntry.getSum combines price and amount; a negative storno amount carries its sign
        // into dishSum.
        dishSum = OrderEntry.getSum(dishPrice, dishAmount);
        dishDiscountSum = SalesUtil.applyDiscountAndIncrease(dishSum, discount, increase);
        // VAT is computed on the discounted sum, not on dishSum. A null nds is passed through
        // DecimalUtils.guardNulls first.
        ndsSum = StoreUtil.getSumNds(dishDiscountSum, DecimalUtils.guardNulls(nds));
    }

    // Recalculates only the VAT sum from the current dishDiscountSum, for when nds changed but
    // price, amount and percents did not.
    public void recomputeNdsSum() {
        ndsSum = StoreUtil.getSumNds(dishDiscountSum, DecimalUtils.guardNulls(nds));
    }

    // Negates the value only for storno lines; it expects a non-null value when storno is true.
    private static BigDecimal storno(boolean storno, BigDecimal value) {
        return storno ? value.negate() : value;
    }

    // A null flag, as in rows stored before it was set, reads as false.
    public boolean isNdsEnabled() {
        return ndsEnabled == null ? false : ndsEnabled;
    }

    // Like the other tracked setters here, the change is bracketed by the base class's updating()
    // and update() calls.
    public void setNdsEnabled(Boolean _ndsEnabled) {
        updating();
        ndsEnabled = _ndsEnabled;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Product getDishInfo() {
        return this.dishInfo;
    }

    public ProductSize getDishSize() {
        return dishSize;
    }

    // Numeric getters annotated not-null pass the raw field through DecimalUtils.guardNulls, while
    // toStringOverride and UpgradeHelper sometimes read the raw fields directly.
    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishAmount() {
        return DecimalUtils.guardNulls(dishAmount);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishPlanAmount() {
        return DecimalUtils.guardNulls(dishPlanAmount);
    }

    public void setDishPlanAmount(BigDecimal dishPlanAmount) {
        this.dishPlanAmount = dishPlanAmount;
    }

    @org.jetbrains.annotations.NotNull
    public CafeSessionProperties getSession() {
        return this.session;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getSessionId() {
        return session.getId();
    }

    // The open time is returned through DateUtils.copyDate, while getPrintTime and getDeliverTime
    // return their fields as stored.
    public Date getOpenTime() {
        return DateUtils.copyDate(openTime);
    }

    public Date getPrintTime() {
        return printTime;
    }


    public Date getDeliverTime() {
        return deliverTime;
    }


    public int getOrderNum() {
        return orderNum;
    }

    public boolean isOrderBanquet() {
        return orderBanquet == null ? false : orderBanquet;
    }

    @Nullable
    public String getTableNum() {
        return tableNum;
    }

    public String getComment() {
        return comment;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishPrice() {
        return DecimalUtils.guardNulls(dishPrice);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishSum() {
        return DecimalUtils.guardNulls(dishSum);
    }

    public String getDeletionMethodId() {
        return deletionMethodId;
    }

    // Maps a null status to NOT_DELETED, so the switches in getDocumentProcessor never see null.
    @org.jetbrains.annotations.NotNull
    public DishDeletionStatus getDeletedWithWriteoff() {
        return (deletedWithWriteoff == null) ? DishDeletionStatus.NOT_DELETED : deletedWithWriteoff;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscount() {
        return DecimalUtils.guardNulls(discount);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscountSum() {
        return DecimalUtils.guardNulls(discountSum);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getIncrease() {
        return DecimalUtils.guardNulls(increase);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getIncreaseSum() {
        return DecimalUtils.guardNulls(increaseSum);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishDiscountSum() {
        return DecimalUtils.guardNulls(dishDiscountSum);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        return DecimalUtils.guardNulls(nds);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsSum() {
        return DecimalUtils.guardNulls(ndsSum);
    }

    // Changing the percent here does not update ndsSum; call recomputeNdsSum or recomputeSums
    // afterwards.
    public void setNds(BigDecimal nds) {
        updating();
        this.nds = nds;
        update();
    }

    public void setNdsSum(BigDecimal ndsSum) {
        updating();
        this.ndsSum = ndsSum;
        update();
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    // Unlike the VAT setters, this is a plain assignment without updating()/update().
    public void setTaxCategory(@Nullable TaxCategory taxCategory) {
        this.taxCategory = taxCategory;
    }

    @Override
    public boolean isSplitVat() {
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        updating();
        this.splitVat = splitVat;
        update();
    }

    public User getWaiter() {
        return waiter;
    }

    public int getPrechequeGuestNum() {
        return prechequeGuestNum;
    }

    public CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    public RestaurantSection getCookingPlace() {
        return cookingPlace;
    }

    public RestaurantSection getRestaurantSection() {
        return restaurantSection;
    }

    public void setRestaurantSection(RestaurantSection restaurantSection) {
        this.restaurantSection = restaurantSection;
    }

    public PaymentType getWriteoffPaymentType() {
        return writeoffPaymentType;
    }

    public void setWriteoffPaymentType(PaymentType writeoffPaymentType) {
        this.writeoffPaymentType = writeoffPaymentType;
    }

    // Chooses the processor in a fixed order of checks. First is a service whose fee rounds down
    // or rounds price per unit, then a purchase from the cashdesk, then a service or rate line or
    // one sold with a service. Last come the write-off payment type, then the removal type, then
    // the default sales processor. A null result means no store document is produced.
    @Override
    @Nullable
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends
            PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {

        // Read once through the getter so a null status is handled as NOT_DELETED in every switch
        // below.
        DishDeletionStatus deletionStatus = getDeletedWithWriteoff();

        // Service fees with a rounding strategy take the incoming service processor whatever the
        // deletion status. The fee is looked up through the service locator on every call.
        if (dishInfo.getType() == ProductType.SERVICE) {
            ServiceFee serviceFee = RestoServiceLocator.get(LoadedProductsDao.class).getServiceFee(dishInfo);
            if (serviceFee != null && (serviceFee.getStrategy() == ServiceFeeStrategy.ROUNDING_DOWN || serviceFee.getStrategy() == ServiceFeeStrategy.ROUNDING_PRICE_PER_UNIT)) {
                return IncomingServiceDocumentProcessor.INSTANCE;
            }
        }

        // Cashdesk purchases: a live line becomes a buy-at-front incoming invoice and a deletion
        // without write-off produces nothing. Any other status throws, because deleting such a
        // purchase with write-off is not supported.
        if (isBoughtFromCashdesk()) {
            switch (deletionStatus) {
                case NOT_DELETED:
                    return BuyAtFrontIncomingInvoiceProcessor.INSTANCE;
                case DELETED_WITHOUT_WRITEOFF:
                    return null;
                default:
                    throw new RestoException(String.format("Cannot process deletion of sale event with option 'buy at cashdesk'" + " and status %s", deletionStatus));
            }
        }

        // RATE products are treated like services here, and a line sold together with a service
        // product follows the same rules as the service.
        final boolean isService = dishInfo.getType() == ProductType.SERVICE || dishInfo.getType() == ProductType.RATE;
        final boolean soldWithService = soldWithDish != null &&
                soldWithDish.getType() == ProductType.SERVICE;
        // For service lines, a write-off payment type with its own conception gets a processor
        // bound to that conception. Otherwise the shared instance is used.
        if (isService || soldWithService) {
            switch (deletionStatus) {
                case NOT_DELETED:
                case DELETED_WITH_WRITEOFF:
                    if (writeoffPaymentType != null && writeoffPaymentType.getConception() != null) {
                        return new OutgoingServiceDocumentProcessor(writeoffPaymentType.getConception());
                    } else {
                        return OutgoingServiceDocumentProcessor.INSTANCE;
                    }
                case DELETED_WITHOUT_WRITEOFF:
                    return null;
                default:
                    throw RestoException.format("Cannot process deletion of service or rate with status %s", deletionStatus);
            }
        }

        // For goods, a write-off payment type decides the processor for every deletion status.
        // Without one, only live lines and lines deleted with write-off produce documents.
        if (writeoffPaymentType != null) {
            return writeoffPaymentType.getDocumentProcessor();
        } else {
            switch (deletionStatus) {
                case NOT_DELETED:
                case DELETED_WITH_WRITEOFF:
                    if (removalType != null) {
                        return removalType.getDocumentProcessor();
                    } else {
                        return DEFAULT_DOCUMENT_PROCESSOR;
                    }
                default:
                    return null;
            }
        }
    }

    // This is the shared sales processor used when neither a write-off payment type nor a removal
    // type supplies one.
    public static final DocumentProcessor<?, ItemSaleEvent, ?, ?> DEFAULT_DOCUMENT_PROCESSOR = new SalesDocumentProcessor();

    // Falls back to RETURN_GOOD whenever the strict calculation gives no mode, including for lines
    // that are not deleted.
    @org.jetbrains.annotations.NotNull
    public IncomingReturnedInvoiceProcessingMode calculateIncomingReturnedInvoiceProcessingModeOrDefault() {
        IncomingReturnedInvoiceProcessingMode result = calculateIncomingReturnedInvoiceProcessingModeStrict();
        if (result == null) {
            result = IncomingReturnedInvoiceProcessingMode.RETURN_GOOD;
        }
        return result;
    }

    // A mode applies only when the write-off payment type's processor creates
    // INCOMING_RETURNED_INVOICE documents. Deletion without write-off returns the goods, deletion
    // with write-off does not, and a live line gets null.
    @Nullable
    public IncomingReturnedInvoiceProcessingMode calculateIncomingReturnedInvoiceProcessingModeStrict() {
        // getDocumentProcessor is called up to twice here, so it is expected to return the same
        // processor both times.
        if (writeoffPaymentType != null
                && writeoffPaymentType.getDocumentProcessor() != null
                && writeoffPaymentType.getDocumentProcessor().getDocumentType() == DocumentType.INCOMING_RETURNED_INVOICE) {
            switch (getDeletedWithWriteoff()) {
                case NOT_DELETED:
                    return null;
                case DELETED_WITHOUT_WRITEOFF:
                    return IncomingReturnedInvoiceProcessingMode.RETURN_GOOD;
                case DELETED_WITH_WRITEOFF:
                    return IncomingReturnedInvoiceProcessingMode.DO_NOT_RETURN;
                default:
                    return null;
            }
        }
        return null;
    }

    public void setVersionCompatibility(@org.jetbrains.annotations.NotNull SalesVersionCompatibility versionCompatibility) {
        this.versionCompatibility = versionCompatibility;
    }

    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        this.orderId = orderId;
    }

    public void setSession(@org.jetbrains.annotations.NotNull CafeSessionProperties session) {
        this.session = session;
    }

    public void setCookingPlaceType(CookingPlaceType cookingPlaceType) {
        this.cookingPlaceType = cookingPlaceType;
    }

    public void setCookingPlace(RestaurantSection cookingPlace) {
        this.cookingPlace = cookingPlace;
    }

    public void setOpenTime(Date openTime) {
        this.openTime = DateUtils.copyDate(openTime);
    }

    public void setPrintTime(Date printTime) {
        this.printTime = DateUtils.copyDate(printTime);
    }

    public void setDeliverTime(Date deliverTime) {
        this.deliverTime = DateUtils.copyDate(deliverTime);
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public void setTableNum(String tableNum) {
        this.tableNum = tableNum;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDishInfo(@org.jetbrains.annotations.NotNull Product dishInfo) {
        this.dishInfo = dishInfo;
    }

    public void setDishSize(ProductSize dishSize) {
        this.dishSize = dishSize;
    }

    public void setDishPrice(BigDecimal dishPrice) {
        this.dishPrice = dishPrice;
    }

    public void setDishAmount(BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    public void setDishSum(BigDecimal dishSum) {
        this.dishSum = dishSum;
    }

    public void setDiscount(@org.jetbrains.annotations.NotNull BigDecimal discount) {
        this.discount = discount;
    }

    public void setDiscountSum(@org.jetbrains.annotations.NotNull BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    public void setIncrease(@org.jetbrains.annotations.NotNull BigDecimal increase) {
        this.increase = increase;
    }

    public void setIncreaseSum(@org.jetbrains.annotations.NotNull BigDecimal increaseSum) {
        this.increaseSum = increaseSum;
    }

    public void setDishDiscountSum(BigDecimal dishDiscountSum) {
        this.dishDiscountSum = dishDiscountSum;
    }

    public void setWaiter(User waiter) {
        this.waiter = waiter;
    }

    public void setPrechequeGuestNum(int prechequeGuestNum) {
        this.prechequeGuestNum = prechequeGuestNum;
    }

    public void setDeletionMethodId(String deletionMethodId) {
        this.deletionMethodId = deletionMethodId;
    }

    public void setDeletedWithWriteoff(DishDeletionStatus deletedWithWriteoff) {
        updating();
        this.deletedWithWriteoff = deletedWithWriteoff;
        update();
    }

    // Compares the planned amount with the actual amount through the not-null getters. For
    // example, a null plan against an amount of 2 is compared as whatever guardNulls yields for
    // null versus 2.
    public boolean isPlanAmountModified() {
        return !DecimalUtils.areEqual(getDishPlanAmount(), getDishAmount());
    }

    public Integer getRemovalTypeId() {
        return this.removalTypeId;
    }

    public void setNdsSumFiscal(BigDecimal ndsSumFiscal) {
        this.ndsSumFiscal = ndsSumFiscal;
    }

    public void setRemovalTypeId(Integer removalTypeId) {
        this.removalTypeId = removalTypeId;
    }

    public void setRemovalType(RemovalType removalType) {
        this.removalType = removalType;
    }

    public RemovalType getRemovalType() {
        return this.removalType;
    }

    // When no store was saved, this returns the cooking place's default store without storing it.
    // UpgradeHelper.initStoreIfNull is what writes it back.
    @Nullable
    public Store getOrRetrieveStore() {
        return (store == null && getCookingPlace() != null) ? getCookingPlace().getDefaultStore() : store;
    }

    @Override
    @Nullable
    public Store getStore() {
        return getOrRetrieveStore();
    }

    public void setStore(@Nullable Store store) {
        this.store = store;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsSumFiscal() {
        return DecimalUtils.guardNulls(ndsSumFiscal);
    }

    public Product getSoldWithDish() {
        return soldWithDish;
    }

    public void setSoldWithDish(Product soldWithDish) {
        this.soldWithDish = soldWithDish;
    }

    @Nullable
    public Guid getSoldWithItem() {
        return soldWithItem;
    }

    public void setSoldWithItem(@Nullable Guid soldWithItem) {
        this.soldWithItem = soldWithItem;
    }

    // Only an explicit FALSE means unprocessed; both TRUE and null return true.
    public boolean isProcessed() {
        return !Boolean.FALSE.equals(processed);
    }

    public void setProcessed(boolean processed) {
        updating();
        this.processed = processed;
        update();
    }

    // Unboxes the Boolean, so the field must have been set by the constructor, the setter or
    // initBoughtFromCashdeskIfNull before this is called.
    public boolean isBoughtFromCashdesk() {
        return boughtFromCashdesk;
    }

    public void setBoughtFromCashdesk(boolean boughtFromCashdesk) {
        updating();
        this.boughtFromCashdesk = boughtFromCashdesk;
        update();
    }

    public Account getPaymentSystemAccount() {
        return paymentSystemAccount;
    }

    public void setPaymentSystemAccount(Account paymentSystemAccount) {
        this.paymentSystemAccount = paymentSystemAccount;
    }

    // True when the line has a removal type or a write-off payment type. The constructor relies on
    // this to apply the full discount.
    public boolean isDeletionOrWriteoff() {
        return getRemovalType() != null || writeoffPaymentType != null;
    }


    @Nullable
    public Conception getConception() {
        return conception;
    }


    public void setConception(Conception conception) {
        this.conception = conception;
    }


    public Store getStoreTo() {
        return storeTo;
    }


    public void setStoreTo(Store storeTo) {
        this.storeTo = storeTo;
    }


    public Guid getPaymentTransactionId() {
        return paymentTransactionId;
    }

    public String getDeletionComment() {
        return deletionComment;
    }

    public void setDeletionComment(String deletionComment) {
        this.deletionComment = deletionComment;
    }

    public User getIncomeSupplier() {
        return incomeSupplier;
    }

    @Nullable
    public DiscountSums getDiscountSums() {
        return discountSums;
    }

    public void setDiscountSums(DiscountSums discountSums) {
        this.discountSums = discountSums;
    }

    // Appends the money and order fields to the base description, using the raw fields so nulls
    // print as null.
    @Override
    protected String toStringOverride() {
        return String.format(
                "%s, dishDiscountSum=%s"
                        + ", orderId=%s"
                        + ", session=%s"
                        + ", orderNum=%d"
                        + ", tableNum='%s'"
                        + ", dishInfo=%s"
                        + ", dishPrice=%s"
                        + ", dishAmount=%s"
                        + ", dishSum=%s",
                super.toStringOverride(),
                dishDiscountSum,
                orderId,
                session,
                orderNum, tableNum,
                dishInfo,
                dishPrice,
                dishAmount,
                dishSum
        );
    }

    // Static routines that complete or correct stored records. Being nested, they write private
    // fields directly. Each initializer acts only when its target field is still null, and the
    // sign correction acts only on negative-amount lines.
    public
    static class UpgradeHelper {
        /**
         * Copies the cooking place's default store into the record. Objects.requireNonNull throws
         * if the cooking place has no default store.
         */
        public static void initStoreIfNull(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            if (ise.store == null && ise.cookingPlace != null) {
                // Goes through setStore, so the value is saved on the entity rather than computed
                // on each read as getOrRetrieveStore does.
                ise.setStore(Objects.requireNonNull(ise.cookingPlace.getDefaultStore()));
            }
        }

        //Esli nenulevye i summa, i kolichestvo, to reshaem po ih znakam, inache -- po postavschiku
        public static void initBoughtFromCashdeskIfNull(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            // Records that already have a value are left unchanged, so running this again does
            // nothing.
            if (ise.boughtFromCashdesk == null) {
                final boolean value;
                // For example, an amount of 2 with a sum of -50 has differing signs and gives
                // true, while -2 with -50 gives false. With a zero sum, the result depends only on
                // whether incomeSupplier is set.
                if (!DecimalUtils.isZero(ise.getDishSum()) && !DecimalUtils.isZero(ise.getDishAmount())) {
                    //esli znaki summy i kolichestva razlichny, to tovar kuplen s kassy
                    value = ise.dishAmount.signum() < 0 != ise.dishSum.signum() < 0;
                } else {
                    //esli odno iz nih nulevoe, to priznak -- zapolnen li postavschik
                    value = ise.incomeSupplier != null;
                }
                // Uses the tracked setter, so the change goes through updating()/update() like
                // other flag changes.
                ise.setBoughtFromCashdesk(value);
            }
        }

        /**
         * For return lines (negative amount), discount entries are made negative and increase
         * entries positive. For a card discount type, a type that is not an increase counts as a
         * discount. For example, a discount entry of 15 on an amount of -1 becomes -15.
         */
        public static void correctSignsInDiscountSums(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            // Lines with a positive or zero amount, and records without a breakdown, are left
            // unchanged.
            if (DecimalUtils.isNotNullAndNegative(ise.getDishAmount()) && ise.discountSums != null) {
                for (Map.Entry<DiscountType, BigDecimal> entry : ise.discountSums.getSums().entrySet()) {
                    final BigDecimal sum = entry.getValue();
                    final DiscountType discType = entry.getKey();

                    // Card discount types are classified by isIncrease, and other types by
                    // isDiscount.
                    final boolean isDiscount = (discType instanceof DiscountCardType)
                            ? !discType.isIncrease()
                            : discType.isDiscount();

                    // Entries already carrying the expected sign, and zero entries, are left as
                    // they are.
                    if (isDiscount && DecimalUtils.isNotNullAndPositive(sum)) {
                        entry.setValue(sum.negate());
                    } else if (!isDiscount && DecimalUtils.isNotNullAndNegative(sum)) {
                        entry.setValue(sum.negate());
                    }
                }
            }
        }

        /**
         * Derives discountSum and increaseSum when either is missing. The per-type breakdown is
         * used first. After that the branches go by which percents and sums are zero, and the last
         * one computes from the discount percent. Both results end up non-null in every branch.
         */
        public static void initDiscountAndIncreaseSumsIfNull(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            // Only a record with both sums already stored is skipped; if only one is missing, both
            // are recomputed.
            if (ise.discountSum != null && ise.increaseSum != null) {
                return;
            }
            // With a breakdown, the entries are classified by sign. For a sale, {15, -5} gives
            // discountSum 15 and increaseSum 5. For a return, {-15, 5} gives discountSum -15 and
            // increaseSum -5.
            if (ise.discountSums != null && !ise.discountSums.getSums().isEmpty()) {
                //esli est' razdelenie po DiscountType, schitaem po nemu
                ise.discountSum = BigDecimal.ZERO;
                ise.increaseSum = BigDecimal.ZERO;
                // In a return, positive entries are increases and are added negated, while zero or
                // negative entries add to discountSum.
                if (DecimalUtils.isNotNullAndNegative(ise.dishAmount)) {
                    //Vozvrat
                    ise.discountSums.getSums().values().forEach(
                            disOrIncValue -> {
                                if (DecimalUtils.isNotNullAndPositive(disOrIncValue)) {
                                    // Sum increase
                                    ise.increaseSum = ise.increaseSum.add(disOrIncValue.negate());
                                } else {
                                    // Sum discount
                                    ise.discountSum = ise.discountSum.add(disOrIncValue);
                                }
                            }
                    );
                } else {
                    // In a sale, positive entries are discounts, and zero or negative entries add
                    // their negation to increaseSum.
                    ise.discountSums.getSums().values().forEach(
                            disOrIncValue -> {
                                if (DecimalUtils.isNotNullAndPositive(disOrIncValue)) {
                                    // Sum discount
                                    ise.discountSum = ise.discountSum.add(disOrIncValue);
                                } else {
                                    // Sum increase
                                    ise.increaseSum = ise.increaseSum.add(disOrIncValue.negate());
                                }
                            }
                    );
                }
            } else if (DecimalUtils.areEqual(ise.getDishSum(), ise.getDishDiscountSum()) && DecimalUtils.isZero(ise.getDiscount()) && DecimalUtils.isZero(ise.getIncrease())) {
                // There are no percents and no difference between the sums, so neither side has an
                // amount.
                ise.discountSum = BigDecimal.ZERO;
                ise.increaseSum = BigDecimal.ZERO;
            } else if (!DecimalUtils.isZero(ise.getDiscount()) && DecimalUtils.isZero(ise.getIncrease())) {
                // Only a discount percent: the whole difference is discount. For example, a
                // dishSum of 100 and a dishDiscountSum of 90 give a discountSum of 10.
                ise.discountSum = ise.getDishSum().subtract(ise.getDishDiscountSum());
                ise.increaseSum = BigDecimal.ZERO;
            } else if (DecimalUtils.isZero(ise.getDiscount()) && !DecimalUtils.isZero(ise.getIncrease())) {
                // Only an increase percent: the whole difference is increase. For example, 100 and
                // 110 give an increaseSum of 10.
                ise.discountSum = BigDecimal.ZERO;
                ise.increaseSum = ise.getDishDiscountSum().subtract(ise.getDishSum());
            } else if (DecimalUtils.isZero(ise.getDiscount()) && DecimalUtils.isZero(ise.getIncrease()) && DecimalUtils.isZero(ise.getDishDiscountSum())) {
                // Neither percent is set and the discounted sum is zero, which is treated as
                // nothing to split even when dishSum is non-zero.
                ise.discountSum = BigDecimal.ZERO;
                ise.increaseSum = BigDecimal.ZERO;
            } else if (DecimalUtils.isZero(ise.getDiscount()) && DecimalUtils.isZero(ise.getIncrease())) {
                // Neither percent is set but the sums differ, so the direction comes from the sums
                // and the amount's sign. For a sale, 100 versus 90 is a discount of 10. For a
                // return, -100 versus -90 satisfies -100 < -90, which gives a discount of -10.
                final boolean isDiscount;
                if (DecimalUtils.isNotNullAndNegative(ise.dishAmount)) {
                    isDiscount = ise.getDishSum().compareTo(ise.getDishDiscountSum()) < 0;
                } else {
                    isDiscount = ise.getDishSum().compareTo(ise.getDishDiscountSum()) > 0;
                }
                if (isDiscount) {
                    ise.discountSum = ise.getDishSum().subtract(ise.getDishDiscountSum());
                    ise.increaseSum = BigDecimal.ZERO;
                } else {
                    ise.discountSum = BigDecimal.ZERO;
                    ise.increaseSum = ise.getDishDiscountSum().subtract(ise.getDishSum());
                }
            } else {
                // Both percents are set. The discount is dishSum times the percent divided by 100
                // using the money rounding strategy, and the increase is the remainder. For
                // example, 200 at 10 gives 20, and a dishDiscountSum of 190 then gives an
                // increaseSum of 190 + 20 - 200 = 10.
                ise.discountSum = DecimalUtils.MATH_MONEY_STRATEGY.divide(ise.getDishSum().multiply(ise.getDiscount()), DecimalUtils.HUNDRED);
                ise.increaseSum = ise.getDishDiscountSum().add(ise.discountSum).subtract(ise.getDishSum());
            }
        }

    }
}
