/*
 * Records one paid order as a sales event and maps it to a database table through JPA/Hibernate
 * annotations and to XML through JAXB annotations. It holds payment amounts by type, write-off
 * details, order identity and grouping, sums and times, the staff and section used for analytics,
 * and the order's customers. Static Property and Criterion constants let query code name these
 * columns, including computed expressions for guests per part and the share of one part. The
 * setters for order id, date, group order and source order wrap the change in updating() and
 * update() calls from a supertype. The order id and date setters also push the new values into
 * every OrderCustomer through updateOrderCustomers. A positive card or credit amount, or any
 * write-off reason, sets the unmodifiable flag.
 */
package resto.back.sales;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.TransactionType;
import resto.back.pricing.ClientPriceCategory;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.XmlConverterCallAfterFieldsSet;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.FunctionProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.type.DecimalType;
import resto.devices.CashRegister;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.CafeSessionProperties;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.order.OrderCouponInfo;
import resto.front.order.OrderGroupInfo;
import resto.front.order.OrderSourceInfo;
import resto.front.order.OrderSumCorrection;
import resto.front.order.PriceCategoryInfo;
import resto.front.order.discount.Discount;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.front.payment.WriteoffPaymentType;
import resto.front.problemOp.ProblemOpType;
import resto.front.waiterteam.WaiterTeam;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.PublicExternalDataValidator;
import resto.utils.WithPublicExternalData;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Field access means Hibernate reads and writes the fields directly, so loading a row does not run
 * setter side effects such as update(), the unmodifiable flag or the customer refresh.
 */
@Entity
@AccessType("field")
@ObsoleteFields({"hasCash", "hasCredit", "hasPrepay", "hasCard", "atEmployeeExpense", "transactions"})
@RootCachedEntity(loader = RestoEventLoader.class)
@TableIndexes({
        // The first index leads with date and order, and its Postgres column list adds
        // orderDeleted and storned. The second index on order is declared unique. The
        // GroupSourceRelatedOrders index has a Postgres filter that leaves out two kinds of rows:
        // rows where all four group and source columns are null, and rows whose group id and
        // number equal the row's own order id and number while both source columns are null. The
        // index therefore holds only rows that point at another order.
        @TableIndex(columnNames = {"date", "order"}, clustered = true, postgresColumnNames = {"date", "order", "orderDeleted", "storned"}),
        @TableIndex(columnNames = {"order"}, postgresColumnNames = "order", unique = true),
        @TableIndex(columnNames = "groupOrderId", filteringCondition = "groupOrderId IS NOT NULL", filteringIsOptional = true),
        @TableIndex(columnNames = "sourceOrderId", filteringCondition = "sourceOrderId IS NOT NULL", filteringIsOptional = true),
        @TableIndex(
                name = "OrderPaymentEvent_GroupSourceRelatedOrders", columnNames = {"date", "groupOrderId"},
                includedColumnNames = {"groupOrderNum", "sourceOrderId", "sourceOrderNum", "id", "order", "orderNum"},
                postgresFilteringCondition = "    NOT (    groupOrderId   IS NOT NULL  \n" +
                        "         AND groupOrderId   = \"order\"  \n" +
                        "         AND groupOrderNum  IS NOT NULL  \n" +
                        "         AND groupOrderNum  = orderNum   \n" +
                        "         AND sourceOrderId  IS NULL      \n" +
                        "         AND sourceOrderNum IS NULL)     \n" +
                        "AND NOT (    groupOrderId   IS NULL      \n" +
                        "         AND groupOrderNum  IS NULL      \n" +
                        "         AND sourceOrderId  IS NULL      \n" +
                        "         AND sourceOrderNum IS NULL)     \n"
        ),
        @TableIndex(columnNames = "session_id"),
        @TableIndex(name = "OrderPaymentEvent_PersonalReport", columnNames = {"waiter", "date", "department"}, includedColumnNames = {"orderDeleted", "storned", "orderSumAfterDiscount", "closeTime"}),
        @TableIndex(name = "OrderPaymentEvent_PersonalReportJoin", columnNames = {"order", "date"}, includedColumnNames = {"storned"}),
})
@Sparse(exceptColumns = "[order]")
@XmlRootElement
@XmlConverterCallAfterFieldsSet(methodName = "updateOrderCustomers")
@FrontSourceEntity(override = "date ? getSessionOperationalDay(orderPaymentEvent.getSessionId())")
public class OrderPaymentEvent extends RestoEvent implements CachedEntityWithItems, IncentiveBase, Serializable, Validatable, WithPublicExternalData {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Guava function for use with Guava collection helpers. It returns the analytics waiter, not
    // the cashier.
    public static final Function<OrderPaymentEvent, User> ORDER_WAITER_FUNCTION = event -> event.getWaiter();

    public static final Property<Boolean> ORDER_DELETED = new Property<>("orderDeleted");
    // Matches null as well as false, so a row that never had orderDeleted written counts as not
    // deleted, the same rule isOrderDeleted applies in memory.
    public static final Criterion CRITERION_NOT_DELETED = HibernateUtil.or(ORDER_DELETED.isNull(), ORDER_DELETED.isEqualTo(Boolean.FALSE));

    public static final Property<User> WRITEOFF_USER = new Property<>("writeoffUser");
    public static final Property<User> WRITEOFF_REASON = new Property<>("writeoffReason");
    public static final Property<String> FISCAL_CHEQUE_NUMBERS = new Property<>("fiscalChequeNumbers");
    public static final Property<PaymentType> WRITEOFF_PAYMENT_TYPE = new Property<>("writeoffPaymentType");
    public static final Property<Boolean> IS_DELIVERY = new Property<>("isDelivery");
    public static final Property<User> WAITER = new Property<>("waiter");
    public static final Property<Integer> ORDER_NUMBER = new Property<>("orderNum");
    // Uses the Java field name orderId. Its column is the quoted `order` (order is an SQL
    // keyword), which is why the index declarations above name it order.
    public static final Property<Guid> ORDER_ID = new Property<>("orderId");
    // Path into the embedded groupOrder component, so restrictions on it compare the group's order
    // id column of this row.
    public static final Property<Guid> GROUP_ORDER_ID = new Property<>("groupOrder.orderId");
    public static final Property<Boolean> IS_BANQUET = new Property<>("isBanquet");
    public static final Property<Boolean> STORNED = new Property<>("storned");

    public static final ComparableProperty<Date> CLOSE_TIME = new ComparableProperty<>("closeTime");
    public static final Property<CafeSessionProperties> SESSION = new Property<>("session");
    // Path into the embedded session component, so no join is needed to filter by session id.
    public static final Property<Guid> SESSION_ID = new Property<>("session.id");
    public static final Property<Group> GROUP = new Property<>("session.group");
    public static final Property<Integer> SESSION_NUMBER = new Property<>("session.number");

    public static final ComparableProperty<BigDecimal> SUM_WITHOUT_DISCOUNT = new ComparableProperty<>("orderSum");


    public static final ComparableProperty<Integer> NUM_GUESTS = new ComparableProperty<>("numGuests");

    public static final ComparableProperty<BigDecimal> SUM_AFTER_DISCOUNT = new ComparableProperty<>("orderSumAfterDiscount");

    // Builds the SQL expression numGuests*1.0/divisions. The *1.0 forces decimal instead of
    // integer division, so 5 guests over 2 divisions gives 2.5 rather than 2.
    public static final ComparableProperty<BigDecimal> NUM_GUESTS_DIVIDED =
            new FunctionProperty<>("?*1.0/?",
                    ImmutableList.of(new ComparableProperty<>("numGuests"),
                    new ComparableProperty<>("divisions")),
                    DecimalType.CUSTOM_TYPE);

    // Builds the SQL expression 1.0/divisions. With 4 divisions each row yields 0.25, and with the
    // default of 1 it yields 1.0.
    public static final ComparableProperty<BigDecimal> ORDER_PART = new FunctionProperty<>("1.0/?", ImmutableList.of(new ComparableProperty<>("divisions")), DecimalType.CUSTOM_TYPE);

    public static final Property<Guid> VAT_INVOICE_ID = new Property<>("vatInvoiceId");

    // Same null-as-false rule as isStorned. A null storned column passes the filter.
    public static final Criterion CRITERION_ORDER_NOT_STORNED = Restrictions.disjunction()
            .add(STORNED.isNull())
            .add(STORNED.isEqualTo(false));

    public static final Function<OrderPaymentEvent, Guid> FUNCTION_ORDER_ID = event -> event.getOrderId();

    ////////////////////////////////////////////////////////////////////////////////
    // Persistent fields
    ////////////////////////////////////////////////////////////////////////////////

    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private SalesVersionCompatibility versionCompatibility;

    /**
     * Кассир, проводивший заказ. В то время как waiter - это официант, закрепленный за столиком.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected User cashier;

    /**
     * Касса, через которую проведен заказ
     */
    @XmlElement
    @XmlIDREF
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CashRegister cashRegister;

    /**
     * Номера кассовых чеков, напечатанных при проведении данного заказа
     */
    @XmlElement
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "OrderPaymentEvent"),
                    @Parameter(name = "fieldName", value = "fiscalChequeNumbers")
            }
    )
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Integer> fiscalChequeNumbers = new ArrayList<>();

    /**
     * Фактическая сумма оплаты наличными.
     */
    @XmlElement
    private BigDecimal sumCash = BigDecimal.ZERO;

    // Written only by setPaymentByType. A positive value marks the order unmodifiable and makes
    // needPrintCloseInfo return true.
    @XmlElement
    private BigDecimal sumCard = BigDecimal.ZERO;

    // Still readable and writable through getSumPlanned and setSumPlanned, and the Java default is
    // null, unlike the other sums.
    @Deprecated
    protected BigDecimal sumPlanned;

    // Null and false both read as modifiable in isUnmodifiable. Changes go through
    // setUnmodifiable, which calls update() only when the value actually changes.
    @Deprecated
    protected Boolean unmodifiable; // Заказ нельзя изменять

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private NonCashPaymentType nonCashPaymentType;

    // Declared as the general PaymentType, but setWriteoffPaymentType accepts only a
    // WriteoffPaymentType. Whether this field is null is what isWriteoff reports.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PaymentType writeoffPaymentType;

    /**
     * Сумма, отнесенная на счет сотрудника
     */
    @XmlElement
    private BigDecimal sumCredit = BigDecimal.ZERO;

    /**
     * Сумма предоплаты, относящаяся к данному заказу
     */
    @XmlElement
    private BigDecimal sumPrepay = BigDecimal.ZERO;

    // Zero both in memory, through the initializer, and as the column default, through
    // DefaultNumber.
    @XmlElement
    @DefaultNumber(0)
    private BigDecimal changeSum = BigDecimal.ZERO;

    // Setting it through setWriteoffReason also marks the order unmodifiable, even when the reason
    // passed is null.
    @XmlElement
    @DefaultNull
    @Column(length = 2000)
    private String writeoffReason;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User writeoffUser;

    // Boxed and without a Java initializer, so an object built in memory returns null from
    // getWriteoffRatio until the value is set. The 1 is the column default only.
    @XmlElement
    @DefaultNumber(1)
    private Integer writeoffRatio;

    // The setter takes a primitive, but the getter returns this boxed field, so it is null until
    // setDetailedCheque is called.
    @XmlElement
    private Boolean detailedCheque;

    /**
     * Флаг, что исходный заказ удалён.
     */
    @XmlElement
    @DefaultBool(false)
    private Boolean orderDeleted;

    /**
     * Информация о скидочной карте и/или карте лояльности,
     * использованной данном заказе, если таковые имелись
     */
    @Embedded
    @DefaultNull
    @AttributeOverrides({
            // The embedded PriceCategoryInfo columns get a pc prefix so they do not collide with
            // this entity's own columns, for example the user field below.
            @AttributeOverride(name = "card", column = @Column(name = "pcCard")),
            @AttributeOverride(name = "user", column = @Column(name = "pcUser")),
            @AttributeOverride(name = "discountCard", column = @Column(name = "pcDiscountCard")),
    })
    private
    @Nullable
    PriceCategoryInfo priceCategoryInfo = null;

    /**
     * Тип заказа (вид продажи), указанный при его создании
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private
    @Nullable
    OrderType orderType;

    /**
     * Внешний источник, из которого поступил данный заказ (если указан)
     */
    @DefaultNull
    @Nullable
    private String originName;

    /**
     * Весь комментарий к заказу целиком
     */
    @DefaultNull
    @Nullable
    private String comment;

    /**
     * Расширенный номер заказа из внешней системы
     */
    @DefaultNull
    @Nullable
    private String externalNumber;

    /**
     * Признак наличие услуги доставки или самовывоза
     */
    @XmlElement
    @DefaultBool(false)
    private boolean isDelivery;

    /** Количество частей, на которые разделен заказ. */
    @XmlElement
    @DefaultNumber(1)
    private int divisions = 1;

    /**
     * Клиенты заказа
     */
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "orderPaymentEventId", cascade = CascadeType.ALL)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Fetch(FetchMode.JOIN)
    @Sort(type = SortType.COMPARATOR, comparator = OrderCustomer.NumComparator.class)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<OrderCustomer> customers = new ArrayList<>();

    /**
     * Контрагент по заказу.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User counteragent;

    ////////////////////////////////////////////////////////////////////////////////
    // Persistent summary fields
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Идентификатор заказа
     */
    @XmlElement
    @Column(name = "`order`")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Guid orderId;

    /**
     * Номер заказа (в пределах сессии)
     */
    @XmlElement
    protected int orderNum;

    /**
     * Информация о составном заказе, к которому относится такой заказ (если таковой имеется).
     */
    @Embedded
    @DefaultNull
    @Nullable
    private OrderGroupInfo groupOrder;

    /**
     * Информация об исходном заказе, из которого образовался текущий
     */
    @Embedded
    @DefaultNull
    @Nullable
    private OrderSourceInfo sourceOrder;

    /**
     * Номер стола
     */
    @XmlElement
    @Nullable
    protected String tableNum;

    /**
     * Сумма заказа без скидки.
     */
    @XmlElement
    protected BigDecimal orderSum;

    /**
     * Сумма всех фискальных и бронечеков по заказу.
     */
    @XmlElement
    protected BigDecimal receiptsSum;

    /**
     * Сумма заказа с учетом скидки. Скидка уже применена
     */
    @XmlElement
    protected BigDecimal orderSumAfterDiscount;

    // Primitive, so false both when unset and when explicitly not a banquet.
    @XmlElement
    protected boolean isBanquet;

    /**
     * Время создания заказа.
     */
    @XmlElement
    protected Date openTime;

    /**
     * Время завершения заказа.
     */
    @XmlElement
    protected Date closeTime;

    /**
     * Время печати предчека.
     */
    @XmlElement
    protected Date prechequeTime;

    /**
     * Количество гостей
     */
    @XmlElement
    protected int numGuests;

    /**
     * Проблема обслуживания, открытая по данному заказу (если была приведена)
     */
    @XmlElement
    protected String problemOpName;

    /**
     * Приоритет проблемы обслуживания, открытой по данному заказу (если была приведена)
     */
    @XmlElement
    protected int problemPriority;

    /**
     * Был ли полностью сторнирован заказ
     */
    @XmlElement
    protected Boolean storned;

    // Stored through a custom Hibernate mapping in a column of at most 30 characters.
    @Type(type = "resto.front.problemOp.ProblemOpTypeMapping")
    @Column(length = 30)
    private ProblemOpType problemType;

    ////////////////////////////////////////////////////////////////////////////////
    // Service fields
    ////////////////////////////////////////////////////////////////////////////////

    @NotNull
    @Embedded
    private CafeSessionProperties session;

    @Embedded
    private AuthData auth;

    // Kept apart from cashier and waiter. Each of the three has its own column and accessor pair.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User user;

    /**
     * Аналитика: официант
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected User waiter;

    /**
     * Аналитика: бригада, к которой принадлежал официант на момент оплаты.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private
    @Nullable
    WaiterTeam waiterTeam;

    /**
     * Аналитика: отдел официанта на момент открытия заказа
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection restaurantSection;

    // Stored as serialized XML in one column. setWriteoffPaymentType replaces it with
    // Discount.FULL_DISCOUNT when a write-off type is given.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "OrderPaymentEvent"),
                    @Parameter(name = "fieldName", value = "discount")
            }
    )
    protected @Nullable OrderSumCorrection discount;

    // The coupon number and series are renamed to couponInfoNumber and couponInfoSeries so they
    // stay apart from other columns of this table.
    @Embedded
    @DefaultNull
    @AttributeOverrides({
            @AttributeOverride(name = "number", column = @Column(name = "couponInfoNumber")),
            @AttributeOverride(name = "series", column = @Column(name = "couponInfoSeries"))
    })
    private @Nullable OrderCouponInfo couponInfo;

    // The getter carries no Nullable annotation, but setIncrease accepts null and there is no
    // initializer, so callers must still expect null.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "OrderPaymentEvent"),
                    @Parameter(name = "fieldName", value = "increase")
            }
    )
    protected OrderSumCorrection increase;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected
    @Nullable ClientPriceCategory priceCategory;

    // Holds only the invoice id, not a reference to an entity, so no join is made when this event
    // is loaded.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid vatInvoiceId;  // Ссылка на VatInvoice

    /**
     * Используемые дополнительные внешние данные.
     * @see WithPublicExternalData
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "OrderPaymentEvent"),
                    @Parameter(name = "fieldName", value = "publicExternalData")
            }
    )
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<String, String> publicExternalData = new HashMap<>();

    ////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////////

    @ConstructorWithoutArgs(publicInSharp = true)
    protected OrderPaymentEvent() {
        // Both fields marked non-null stay null here, and session is also left unset. Where an
        // instance may come from this constructor, read the version through the nullable getter.
        orderId = null;
        versionCompatibility = null;
    }

    public OrderPaymentEvent(Guid id, Date date) {
        // orderId stays null until setOrderId is called. Objects.equals(null, id) is false for any
        // non-null id, so the first setOrderId call always applies and refreshes the customers.
        super(id, date);
        orderId = null;
        versionCompatibility = SalesVersionCompatibility.V_8_7;
    }

    public OrderPaymentEvent(Guid id, @org.jetbrains.annotations.NotNull Guid orderId, Date date) {
        // Both mandatory values are set at construction, so OrderCustomer entries created later
        // through addCustomerIfNecessary take this order id straight away.
        super(id, date);
        this.orderId = orderId;
        versionCompatibility = SalesVersionCompatibility.V_8_7;
    }

    public int getItemsCount() {
        // The count comes from the customers list, so it measures customers attached to the order,
        // not dishes or payment lines.
        return CollectionsUtil.tryGetSize(customers);
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Validation covers only publicExternalData. The other fields are checked by the
        // persistence annotations, if at all.
        PublicExternalDataValidator.validate(this, info);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Service methods
    ////////////////////////////////////////////////////////////////////////////////

    public BigDecimal getChangeSum() {
        return changeSum;
    }

    public void setChangeSum(BigDecimal changeSum) {
        this.changeSum = changeSum;
    }

    @Nullable
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(@Nullable CashRegister cashRegister) {
        this.cashRegister = cashRegister;
    }

    @org.jetbrains.annotations.NotNull
    public SalesVersionCompatibility getVersionCompatibilityStrict() {
        // Returns the same field as getVersionCompatibility. Only the non-null contract differs,
        // and the no-arg constructor leaves the field null.
        return versionCompatibility;
    }

    @Nullable
    public SalesVersionCompatibility getVersionCompatibility() {
        return versionCompatibility;
    }

    public void setVersionCompatibility(@org.jetbrains.annotations.NotNull SalesVersionCompatibility versionCompatibility) {
        this.versionCompatibility = versionCompatibility;
    }

    public User getCashier() {
        return cashier;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    public BigDecimal getSumCash() {
        return sumCash;
    }

    public BigDecimal getSumCard() {
        return sumCard;
    }

    public BigDecimal getSumCredit() {
        return sumCredit;
    }

    public BigDecimal getSumPrepay() {
        return sumPrepay;
    }

    public String getWriteoffReason() {
        return writeoffReason;
    }

    public BigDecimal getSumPlanned() {
        return sumPlanned;
    }

    public void setSumPlanned(BigDecimal sumPlanned) {
        this.sumPlanned = sumPlanned;
    }

    public boolean isUnmodifiable() {
        // A null flag counts as false.
        return unmodifiable != null && unmodifiable;
    }

    public void setUnmodifiable(Boolean unmodifiable) {
        // Equal values are skipped, so repeated calls do not trigger update(). Unlike the other
        // tracked setters, there is no updating() call before the assignment.
        if (!Objects.equals(this.unmodifiable, unmodifiable)) {
            this.unmodifiable = unmodifiable;
            update();
        }
    }

    public void setWriteoffReason(String writeoffReason) {
        this.writeoffReason = writeoffReason;
        // Runs on every call, so any write-off reason, including null, leaves the order
        // unmodifiable.
        setUnmodifiable(true);
    }

    // Overwrites all four sums from the map, and each missing entry goes through
    // DecimalUtils.guardNulls before signum is called on it. For example, {CASH: 100, CARD: 50}
    // gives cash 100 and card 50, and sets unmodifiable. With {CASH: 100} alone the flag is left
    // as it was, never cleared. Any earlier addPrepay total is replaced by the PREPAY entry.
    public void setPaymentByType(Map<TransactionType, BigDecimal> paymentByType) {
        sumCard = DecimalUtils.guardNulls(paymentByType.get(TransactionType.CARD));
        sumCash = DecimalUtils.guardNulls(paymentByType.get(TransactionType.CASH));
        sumCredit = DecimalUtils.guardNulls(paymentByType.get(TransactionType.CREDIT));
        sumPrepay = DecimalUtils.guardNulls(paymentByType.get(TransactionType.PREPAY));

        if (sumCard.signum() > 0 || sumCredit.signum() > 0) {
            this.setUnmodifiable(Boolean.TRUE);
        }
    }

    public Map<TransactionType, BigDecimal> getPaymentByType() {
        // The EnumMap holds only CASH, CREDIT and CARD. The prepay amount is read through
        // getSumPrepay instead.
        Map<TransactionType, BigDecimal> result = new EnumMap<>(TransactionType.class);
        result.put(TransactionType.CASH, sumCash);
        result.put(TransactionType.CREDIT, sumCredit);
        result.put(TransactionType.CARD, sumCard);

        return result;
    }

    public void addPrepay(BigDecimal sum) {
        // Accumulates: a prepay of 100 followed by addPrepay(50) gives 150. The sum must not be
        // null, because BigDecimal.add dereferences it.
        this.sumPrepay = this.sumPrepay.add(sum);
    }

    public boolean needPrintCloseInfo() {
        // Uses the same positive card or credit test that setPaymentByType uses to mark the order
        // unmodifiable.
        return this.sumCredit.signum() > 0 || this.sumCard.signum() > 0;
    }

    public NonCashPaymentType getNonCashPaymentType() {
        return nonCashPaymentType;
    }

    public void setNonCashPaymentType(NonCashPaymentType nonCashPaymentType) {
        this.nonCashPaymentType = nonCashPaymentType;
    }

    public PaymentType getWriteoffPaymentType() {
        return writeoffPaymentType;
    }

    public void setWriteoffPaymentType(WriteoffPaymentType writeoffPaymentType) {
        // A non-null type zeroes the sum after discount and applies the full discount, so a
        // write-off with orderSum 500 ends with orderSumAfterDiscount 0. Passing null clears only
        // the type and leaves the sum and discount as they were.
        if(writeoffPaymentType != null) {
            setOrderSumAfterDiscount(BigDecimal.ZERO);
            setDiscount(Discount.FULL_DISCOUNT);
        }

        this.writeoffPaymentType = writeoffPaymentType;
    }

    public boolean isWriteoff() {
        return writeoffPaymentType != null;
    }

    @org.jetbrains.annotations.NotNull
    public List<Integer> getFiscalChequeNumbers() {
        // Returns the stored list itself, so changes by the caller change the value that will be
        // persisted.
        return fiscalChequeNumbers;
    }

    public void setFiscalChequeNumbers(@org.jetbrains.annotations.NotNull List<Integer> fiscalChequeNumbers) {
        // Keeps the caller's list instance rather than a copy of its elements.
        this.fiscalChequeNumbers = fiscalChequeNumbers;
    }

    public User getWriteoffUser() {
        return writeoffUser;
    }

    public void setWriteoffUser(User writeoffUser) {
        this.writeoffUser = writeoffUser;
    }

    public Integer getWriteoffRatio() {
        return writeoffRatio;
    }

    public void setWriteoffRatio(Integer ratio) {
        this.writeoffRatio = ratio;
    }

    public void setDetailedCheque(boolean detailedCheque) {
        this.detailedCheque = detailedCheque;
    }

    public Boolean getDetailedCheque() {
        return detailedCheque;
    }

    public User getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(User counteragent) {
        this.counteragent = counteragent;
    }

    @Nullable
    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(@Nullable OrderType orderType) {
        this.orderType = orderType;
    }

    @Nullable
    public String getOriginName() {
        return originName;
    }

    public void setOriginName(@Nullable String originName) {
        this.originName = originName;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @Nullable
    public String getExternalNumber() {
        return externalNumber;
    }

    public void setExternalNumber(@Nullable String externalNumber) {
        this.externalNumber = externalNumber;
    }

    public boolean isDelivery() {
        return isDelivery;
    }

    public void setDelivery(boolean delivery) {
        isDelivery = delivery;
    }

    public int getDivisions() {
        return divisions;
    }

    public void setDivisions(int divisions) {
        this.divisions = divisions;
    }

    @org.jetbrains.annotations.NotNull
    public List<OrderCustomer> getUnmodifiableCustomers() {
        // A read-only view over the live list, so customers added later through
        // addCustomerIfNecessary show up in a view taken earlier.
        return Collections.unmodifiableList(customers);
    }

    public void clearCustomers() {
        // The delete-orphan cascade on the customers mapping means entries removed here are
        // deleted from their table when the session flushes.
        updating();
        customers.clear();
        update();
    }

    // Returns the single entry for customerId, creating one if none exists. It throws if several
    // entries share the id, so the list keeps at most one entry per customer through this path.
    @org.jetbrains.annotations.NotNull
    public OrderCustomer addCustomerIfNecessary(@org.jetbrains.annotations.NotNull Guid customerId, boolean updateIfNecessary) {
        // A linear scan over all customers. Entries with a null customer id never match, because
        // equals is called on the argument.
        final List<OrderCustomer> existingCustomers = customers.stream().filter(oc -> customerId.equals(oc.getCustomerId())).collect(Collectors.toList());

        final OrderCustomer result;
        if (existingCustomers.isEmpty()) {
            // The new entry copies this event's date, id and order id at creation. Later date or
            // order id changes reach it only through updateOrderCustomers.
            result = new OrderCustomer(getDate(), getId(), getOrderId(), customerId);
            // With updateIfNecessary false the entry is added without updating() and update(), so
            // no change notification is sent for it.
            if (updateIfNecessary) {
                updating();
            }
            customers.add(result);
            if (updateIfNecessary) {
                update();
            }
        } else if (existingCustomers.size() == 1) {
            result = existingCustomers.get(0);
        } else {
            // Two entries for one id give "Unexpectedly found 2 customers", with this event's text
            // appended.
            throw RestoException.format("Unexpectedly found %d customers with customer id %s in OPE %s.",
                    existingCustomers.size(), customerId, this);
        }
        return result;
    }

    // Refills the existing list instead of assigning a new one, because the field is final and
    // Hibernate tracks that collection instance.
    private void setCustomersInternal(@org.jetbrains.annotations.NotNull List<OrderCustomer> customers) {
        this.customers.clear();
        this.customers.addAll(customers);
    }

    @org.jetbrains.annotations.NotNull
    public Set<Guid> getCustomerIds() {
        // Collected into a set, so repeated or null customer ids collapse into one element.
        return customers.stream()
                .map(OrderCustomer::getCustomerId)
                .collect(Collectors.toSet());
    }

    @Nullable
    public PriceCategoryInfo getPriceCategoryInfo() {
        return priceCategoryInfo;
    }

    public void setPriceCategoryInfo(@Nullable PriceCategoryInfo priceCategoryInfo) {
        this.priceCategoryInfo = priceCategoryInfo;
    }

    @Nullable
    public OrderCouponInfo getCouponInfo() {
        return couponInfo;
    }

    public void setCouponInfo(@Nullable OrderCouponInfo couponInfo) {
        this.couponInfo = couponInfo;
    }

    public boolean isOrderDeleted() {
        // A null flag counts as not deleted, matching CRITERION_NOT_DELETED.
        return Boolean.TRUE.equals(orderDeleted);
    }

    public void setOrderDeleted(Boolean orderDeleted) {
        this.orderDeleted = orderDeleted;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getSessionId() {
        // Dereferences session, so setSession must have been called. An instance from the no-arg
        // constructor has no session until then.
        return session.getId();
    }

    public ProblemOpType getProblemType() {
        return problemType;
    }

    public void setProblemType(ProblemOpType problemType) {
        this.problemType = problemType;
    }

    @org.jetbrains.annotations.NotNull
    public CafeSessionProperties getSession() {
        return session;
    }

    public void setSession(@org.jetbrains.annotations.NotNull CafeSessionProperties session) {
        this.session = session;
    }

    public AuthData getAuth() {
        return auth;
    }

    public void setAuth(AuthData auth) {
        this.auth = auth;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        // Unchanged ids are skipped. Otherwise updating() runs first, then the new id is stored
        // and copied into every customer entry, and update() runs last, so listeners see the
        // customers already matching the new id.
        if (!Objects.equals(this.orderId, orderId)) {
            updating();
            this.orderId = orderId;
            updateOrderCustomers();
            update();
        }
    }

    @Nullable
    public OrderGroupInfo getGroupOrder() {
        return groupOrder;
    }

    public void setGroupOrder(@Nullable OrderGroupInfo groupOrder) {
        // Brackets the assignment in updating() and update() even when the new value equals the
        // old one, unlike setOrderId.
        updating();
        this.groupOrder = groupOrder;
        update();
    }

    @Nullable
    public OrderSourceInfo getSourceOrder() {
        return sourceOrder;
    }

    public void setSourceOrder(@Nullable OrderSourceInfo sourceOrder) {
        updating();
        this.sourceOrder = sourceOrder;
        update();
    }

    public User getWaiter() {
        return waiter;
    }

    public void setWaiter(User waiter) {
        this.waiter = waiter;
    }

    @Nullable
    public WaiterTeam getWaiterTeam() {
        return waiterTeam;
    }

    public void setWaiterTeam(@Nullable WaiterTeam waiterTeam) {
        this.waiterTeam = waiterTeam;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    @Nullable
    public String getTableNum() {
        return tableNum;
    }

    public void setTableNum(@Nullable String tableNum) {
        this.tableNum = tableNum;
    }

    public RestaurantSection getRestaurantSection() {
        return restaurantSection;
    }

    public void setRestaurantSection(RestaurantSection restaurantSection) {
        this.restaurantSection = restaurantSection;
    }

    public BigDecimal getOrderSum() {
        return orderSum;
    }

    public void setOrderSum(BigDecimal orderSum) {
        this.orderSum = orderSum;
    }

    public BigDecimal getReceiptsSum() {
        return receiptsSum;
    }

    public void setReceiptsSum(BigDecimal receiptsSum) {
        this.receiptsSum = receiptsSum;
    }

    public BigDecimal getOrderSumAfterDiscount() {
        return orderSumAfterDiscount;
    }

    public void setOrderSumAfterDiscount(BigDecimal orderSumAfterDiscount) {
        this.orderSumAfterDiscount = orderSumAfterDiscount;
    }

    @Nullable
    public OrderSumCorrection getDiscount() {
        return discount;
    }

    public void setDiscount(@Nullable OrderSumCorrection discount) {
        this.discount = discount;
    }

    public OrderSumCorrection getIncrease() {
        return increase;
    }

    public void setIncrease(@Nullable OrderSumCorrection increase) {
        this.increase = increase;
    }

    @Nullable
    public ClientPriceCategory getPriceCategory() {
        return priceCategory;
    }

    public void setPriceCategory(@Nullable ClientPriceCategory priceCategory) {
        this.priceCategory = priceCategory;
    }

    public boolean isBanquet() {
        return isBanquet;
    }

    public void setBanquet(boolean isBanquet) {
        this.isBanquet = isBanquet;
    }

    @Override
    public void setDate(@org.jetbrains.annotations.NotNull Date newDate) {
        // Compares with DateUtils.areEqual, so an equal date triggers nothing. The new date is
        // stored through the superclass before updating(), and every customer entry is then
        // refreshed from this event before update().
        final Date oldDate = getDate();
        if (!DateUtils.areEqual(oldDate, newDate)) {
            super.setDate(newDate);
            updating();
            updateOrderCustomers();
            update();
        }
    }

    // Each OrderCustomer pulls its values from this event through updateFrom. The class-level
    // XmlConverterCallAfterFieldsSet names this method, so customers read from XML are refreshed
    // once all fields are set.
    private void updateOrderCustomers() {
        for (OrderCustomer orderCustomer : customers) {
            orderCustomer.updateFrom(this);
        }
    }

    public Date getOpenTime() {
        return openTime;
    }

    public void setOpenTime(Date openTime) {
        // The setter stores the result of DateUtils.copyDate, but the getter returns the stored
        // instance directly. The same pattern holds for closeTime and prechequeTime below.
        this.openTime = DateUtils.copyDate(openTime);
    }

    public Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(Date closeTime) {
        this.closeTime = DateUtils.copyDate(closeTime);
    }

    public Date getPrechequeTime() {
        return prechequeTime;
    }

    public void setPrechequeTime(Date prechequeTime) {
        this.prechequeTime = DateUtils.copyDate(prechequeTime);
    }

    public int getNumGuests() {
        return numGuests;
    }

    public void setNumGuests(int numGuests) {
        this.numGuests = numGuests;
    }

    public String getProblemOpName() {
        return problemOpName;
    }

    public void setProblemOpName(String problemOpName) {
        this.problemOpName = problemOpName;
    }

    public int getProblemPriority() {
        return problemPriority;
    }

    public void setProblemPriority(int problemPriority) {
        this.problemPriority = problemPriority;
    }

    public boolean isStorned() {
        // A null flag counts as not storned, matching CRITERION_ORDER_NOT_STORNED.
        return storned != null && storned.booleanValue();
    }

    public void setStorned(Boolean storned) {
        this.storned = storned;
    }

    @Nullable
    public Guid getVatInvoiceId() {
        return vatInvoiceId;
    }

    public void setVatInvoiceId(@Nullable Guid vatInvoiceId) {
        this.vatInvoiceId = vatInvoiceId;
    }

    @org.jetbrains.annotations.NotNull
    public Map<String, String> getPublicExternalData() {
        // Returns the stored map itself, so entries the caller adds are persisted and checked by
        // validate.
        return publicExternalData;
    }

    public void setPublicExternalData(@org.jetbrains.annotations.NotNull Map<String, String> publicExternalData) {
        this.publicExternalData = publicExternalData;
    }

    @Override
    protected String toStringOverride() {
        // Appends the order id to the superclass text, so messages that format this event, such as
        // the duplicate-customer exception, name the order.
        return String.format("%s, orderId=%s", super.toStringOverride(), orderId);
    }
}
