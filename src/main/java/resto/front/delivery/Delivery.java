/*
 * Persistent record of one delivery order: its promised date and terminal group, customer and
 * address data, status, lifecycle timestamps, courier and operator, feedback marks, and the sale
 * items and survey responses that belong to it. It is a Hibernate entity with field access, so
 * loading writes fields directly and the accessors are plain reads and writes with little logic.
 * The public constructor requires date, createTime and group and draws a fresh id; the no-argument
 * constructor exists for the persistence layer. The static Property constants name mapped fields
 * for typed queries, and several of them match the table indexes.
 */
package resto.front.delivery;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.DeliverySaleItem;
import resto.back.sales.OrderBase;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.SimpleDepartmentableEntity;
import resto.config.Group;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.DependsOn;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.EnumProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.db.upgrade.FillFactorGroup;
import resto.front.User;
import resto.front.address.City;
import resto.front.address.DeliveryAddress;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.front.customer.WithAnonymized;
import resto.front.customer.WithCustomer;
import resto.front.marketing.MarketingSource;
import resto.front.reserve.Region;
import resto.front.survey.SurveyItemResponse;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;

/**
 * Rows are clustered on the delivery date and indexed by group, orderId, status and customerId,
 * the same columns that DATE, GROUP, ORDER_ID, STATUS and CUSTOMER name.
 */
@DependsOn({ City.class, Street.class, Region.class, MarketingSource.class, SurveyItemResponse.class })
@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@AccessType("field")
@TableIndexes(value = { @TableIndex(columnNames = "date", clustered = true),
                        @TableIndex(columnNames = "group"),
                        @TableIndex(columnNames = "orderId"),
                        @TableIndex(columnNames = "status"),
                        @TableIndex(columnNames = "customerId"),
                     }
            , fillFactor = FillFactorGroup.SPARSE)
@FrontSourceEntity(override = "payedSum ? sum(DeliverySaleItem::getDishDiscountSum")
public class Delivery extends SimpleDepartmentableEntity implements CachedEntityWithItems, WithAnonymized, WithCustomer, OrderBase
{
    // Used as the column length of opinionComment, so the stored feedback text holds at most 1000
    // characters.
    private static final int MAX_OPINION_LENGTH = 1000;

    // Guava function mapping a delivery to its order id, for turning collections of deliveries
    // into id collections; it yields null for a delivery with no linked order, because getOrderId
    // returns the nullable field.
    public static final Function<Delivery, Guid> FUNCTION_ORDER_ID = new Function<Delivery, Guid>() {
        @Override
        public Guid apply(Delivery input) {
            return input.getOrderId();
        }
    };

    // Read through isAnonymized as WithAnonymized requires; defaults to false.
    @DefaultBool(false)
    private boolean anonymized;

    @Override
    public boolean isAnonymized() {
        return anonymized;
    }

    public void setAnonymized(boolean anonymized) {
        this.anonymized = anonymized;
    }

    // Typed name of the anonymized field for queries; like the other Property constants, the
    // string must stay equal to the field name.
    public static final Property<Boolean> ANONYMIZED = new Property<>("anonymized");

    // Stored as a reference through the custom ReferenceEntityType rather than a JPA relation;
    // read and written by the overridden getDepartment and setDepartment.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;
    // Comparable typed handle on the date field, which is also the clustered index column.
    public static final ComparableProperty<Date> DATE = new ComparableProperty<>("date");

    // Дата и время предстоящей доставки!!!
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;
    // Typed handle on the department field.
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid sourceId;

    // Id of the delivery this one was moved to; the three fields below hold the reverse link and
    // the terminal groups involved, all nullable ids stored with GuidType.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid movedToDeliveryId;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid movedFromDeliveryId;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid movedToTerminalGroupId;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid movedFromTerminalGroupId;

    // Typed, comparable handle on orderId, a column with its own index.
    public static final ComparableProperty<Guid> ORDER_ID = new ComparableProperty<>("orderId");
    // Id of the linked order, null until setOrderId assigns one; exposed through getOrderId and
    // FUNCTION_ORDER_ID.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid orderId;

    // There is no setter in this class, so a delivery built with the public constructor starts as
    // not self-service and only loading changes it.
    @DefaultBool(false)
    private boolean isSelfService = false;

    // Nullable in practice despite no annotation: it defaults to null and getCourier returns the
    // field as is.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User courier;

    //Внешняя КС для доставки
    @Embedded
    @DefaultNull
    @Nullable
    private DeliveryExternalCourierServiceData ecsData;

    /**
     * True, if courier was assigned manually and not auto.
     */
    @DefaultBool(false)
    private boolean isCourierSelectedManually = false;

    // Operator handling the delivery, stored as a reference; null until set.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User deliveryOperator;

    // Column holds up to 500 characters; starts as an empty string, though setComment stores
    // whatever it is given.
    @Column(length = 500)
    @DefaultString("")
    private String comment = "";

    // Typed handle on the final group field, which is indexed.
    public static final Property<Group> GROUP = new Property<>("group");

    @DefaultNumber(0)
    private int number;

    // Время добавления в базу.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date createTime;

    // Время подтверждения.
    @DefaultNull
    @Nullable
    private Date confirmTime;

    // Время начала приготовления.
    @DefaultNull
    @Nullable
    private Date cookingStartedTime;

    // Время печати.
    @DefaultNull
    private Date printTime;

    // Время формирования пакета.
    @DefaultNull
    @Nullable
    private Date packedTime;

    // Время когда объявили, что готово к отправке.
    @DefaultNull
    @Nullable
    private Date cookingFinishTime;

    // Время отправки курьером.
    @DefaultNull
    private Date sendTime;

    // Фактическое время доставки.
    @DefaultNull
    private Date actualTime;

    // Null until setCloseTime stores a value; isClosed does not read it and relies on status
    // alone.
    @DefaultNull
    private Date closeTime;

    // Время распечатки счёта
    @DefaultNull
    private Date billTime;

    // Null until setCancelTime is called; the reason lives in deliveryCancelCause and
    // deliveryCancelComment.
    @DefaultNull
    private Date cancelTime;

    // Предсказанное время окончания приготовления блюд.
    @DefaultNull
    @Nullable
    private Date predictedCookingCompleteTime;

    // Предполагаемое время доставки.
    @DefaultNull
    @Nullable
    private Date predictedDeliveryTime;

    // Boxed Long so null can stand for no value, distinct from zero minutes.
    @DefaultNull
    @Nullable
    private Long deliveryDurationInMinutes;

    // Значение продолжительности с прошлого вычисления по дефолтному терминалу
    @DefaultNull
    @Nullable
    private Long lastDefaultTerminalDeliveryDurationInMinutes;

    // Признак доставки "как можно скорее"
    @DefaultNull
    @Nullable
    private Boolean isAsap;

    // Read by getBillPrinted; isPrintedBillActual separately tracks whether that printed bill
    // still matches the order.
    @DefaultBool(false)
    private boolean billPrinted = false;

    // Признак того, что напечатанный счет совпадает с текущим заказом доставки.
    @DefaultBool(false)
    private boolean isPrintedBillActual = false;

    // Empty string is only the storage default; with no initializer, a freshly constructed object
    // holds null here.
    @DefaultString("")
    private String customerPhoneNumber;

    // Nullable free-text name, kept alongside the customer reference.
    @DefaultNull
    @Nullable
    private String customerName;

    // Like the phone number, empty by default in storage but null on a freshly constructed object.
    @DefaultString("")
    private String customerEmail;

    // Typed handle on customer; its join column customerId is indexed.
    public static final Property<Customer> CUSTOMER = new Property<>("customer");
    // Joined by customerId; getCustomer and getFrontCustomer both read this one field and
    // setCustomer and setFrontCustomer both write it, so the two pairs are interchangeable.
    @ManyToOne
    @JoinColumn(name = "customerId")
    @Nullable
    private Customer customer;

    // Embedded, so the address columns are stored in the delivery row; null by default.
    @Embedded
    @DefaultNull
    @Nullable
    private DeliveryAddress address;

    // Enum-typed handle on status for queries, backed by the status index.
    public static final EnumProperty<DeliveryStatus> STATUS = new EnumProperty<>("status");
    // Every new delivery starts as UNCONFIRMED; the not-null constraint means setStatus must never
    // be given null.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DeliveryStatus status  = DeliveryStatus.UNCONFIRMED;

    // Reference to the chosen cancel cause; the free-text reason is kept separately in
    // deliveryCancelComment.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DeliveryCancelCause deliveryCancelCause;

    // Текст причины отмены
    @DefaultNull
    @Nullable
    private String deliveryCancelComment;

    @NotNull
    @DefaultNumber(0)
    private int syncRevision;

    // Initialised here so getProblem does not return null for a new instance; setProblem replaces
    // the whole embedded object.
    @NotNull
    @Embedded
    @org.jetbrains.annotations.NotNull
    private DeliveryProblem problem = new DeliveryProblem();

    // группа терминалов доставки.
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Group group;

    // Typed handle on isSelfService; the string uses the field name, not the getter name.
    public static final Property<Boolean> IS_SELF_SERVICE = new Property<>("isSelfService");

    // Protected, unlike the other fields, so subclasses and classes in this package can read it
    // directly; nullable.
    @DefaultNull
    @Column
    @Nullable
    protected String sourceKey;

    // Stored as a reference; null when no source is set.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MarketingSource marketingSource;

    // Кол-во персон
    @DefaultNumber(1)
    private int personsCount;

    // Признак разделения между персонами.
    @DefaultBool(false)
    private boolean splitBetweenPersons;

    // Boxed coordinates keep null apart from 0.0, which is a valid latitude or longitude.
    @DefaultNull
    @Nullable
    private Double latitude;

    // Typed handle on latitude for queries.
    public static final Property<Double> LATITUDE = new Property<>("latitude");

    @DefaultNull
    @Nullable
    private Double longitude;

    // Free-text zone name, nullable.
    @DefaultNull
    @Nullable
    private String zone;

    @DefaultNull
    @Nullable
    private Integer indexInCourierRoute;

    /*Для заказов из iikoBiz выставляется в случае если пользователь из Biz авторизован.
     * Если false - ничего нельзя сказать
     */
    @DefaultBool(false)
    private boolean isCustomerAuthorizedInIikoBiz;

    // Paid amount, null by default, so callers of getPayedSum must handle null before doing
    // arithmetic.
    @DefaultNull
    private BigDecimal payedSum;

    // Average feedback marks, all nullable; each of the four is set on its own through its setter,
    // and nothing here recomputes them from opinionMarks.
    @DefaultNull
    @Nullable
    private Double avgMark;

    @DefaultNull
    @Nullable
    private Double avgCourierMark;

    @DefaultNull
    @Nullable
    private Double avgOperatorMark;

    @DefaultNull
    @Nullable
    private Double avgFoodMark;

    // Column is sized by MAX_OPINION_LENGTH.
    @DefaultNull
    @Column(length = MAX_OPINION_LENGTH)
    @Nullable
    private String opinionComment;

    // Inverse side of the relation: mappedBy means DeliverySaleItem's deliveryId owns the link, so
    // an item belongs to a delivery through that property, not just by being added here. Cascade
    // ALL with DELETE_ORPHAN saves items along with the delivery and deletes any item removed from
    // this set; EAGER loads them with every delivery.
    @NotNull
    @OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.EAGER, mappedBy = "deliveryId")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @org.jetbrains.annotations.NotNull
    private final Set<DeliverySaleItem> deliverySaleItems = Sets.newHashSet();

    // Ответы на опрос.
    @NotNull
    @OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.EAGER)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @JoinColumn(name = "deliveryId")
    @org.jetbrains.annotations.NotNull
    private final Set<SurveyItemResponse> opinionMarks = Sets.newHashSet();

    // Passes both child sets, sale items and survey responses, to CollectionsUtil.tryGetSize and
    // returns its result.
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(deliverySaleItems, opinionMarks);
    }

    // Public constructor for a new delivery with its promised date, creation time and fixed
    // terminal group.
    public Delivery(@org.jetbrains.annotations.NotNull Date date, @org.jetbrains.annotations.NotNull Date createTime, @org.jetbrains.annotations.NotNull Group group)
    {
        super(Guid.next()); // сам создаёт идентификатор

        // Explicit checks, because the NotNull annotations alone do not stop a null argument at
        // runtime; each throws IllegalArgumentException naming the parameter. They run after
        // super, so a new Guid is drawn even when an argument is rejected.
        if(date == null) throw new IllegalArgumentException("date");
        if(createTime == null) throw new IllegalArgumentException("createTime");
        if(group == null) throw new IllegalArgumentException("group");

        // Both dates go through DateUtils.copyDateNotNull before storing, just as the timestamp
        // setters use DateUtils.copyDate.
        this.date = DateUtils.copyDateNotNull(date);
        this.createTime = DateUtils.copyDateNotNull(createTime);
        // group is final, so it is set only here and in the no-argument constructor.
        this.group = group;
    }

    @Nullable
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(@Nullable Double latitude) {
        this.latitude = latitude;
    }

    @Nullable
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(@Nullable Double longitude) {
        this.longitude = longitude;
    }

    @Nullable
    public String getZone() {
        return zone;
    }

    public void setZone(@Nullable String zone) {
        this.zone = zone;
    }

    // No-argument constructor for the persistence layer; with field access Hibernate writes loaded
    // values straight into the fields afterwards, including the final group.
    @ConstructorWithoutArgs
    protected Delivery()
    {
        super(Guid.next()); // сам создаёт идентификатор

        // Assigning null is required because group is final and every constructor must set it;
        // date and createTime stay null until loaded, despite their NotNull marks.
        this.group = null;
        this.date = null;
        this.createTime = null;
    }

    // Implements OrderBase; null when no order is linked.
    @Override
    @Nullable
    public Guid getOrderId() {
        return orderId;
    }

    @Nullable
    public Guid getMovedToDeliveryId() {
        return movedToDeliveryId;
    }

    public void setMovedToDeliveryId(@Nullable Guid movedToDeliveryId) {
        this.movedToDeliveryId = movedToDeliveryId;
    }

    @Nullable
    public Guid getMovedFromDeliveryId() {
        return movedFromDeliveryId;
    }

    public void setMovedFromDeliveryId(@Nullable Guid movedFromDeliveryId) {
        this.movedFromDeliveryId = movedFromDeliveryId;
    }

    @Nullable
    public Guid getMovedToTerminalGroupId() {
        return movedToTerminalGroupId;
    }

    public void setMovedToTerminalGroupId(@Nullable Guid movedToTerminalGroupId) {
        this.movedToTerminalGroupId = movedToTerminalGroupId;
    }

    @Nullable
    public Guid getMovedFromTerminalGroupId() {
        return movedFromTerminalGroupId;
    }

    public void setMovedFromTerminalGroupId(@Nullable Guid movedFromTerminalGroupId) {
        this.movedFromTerminalGroupId = movedFromTerminalGroupId;
    }

    // Tri-state: null when the ASAP flag was never set, which callers must tell apart from false.
    @Nullable
    public Boolean isAsap()
    {
        return isAsap;
    }

    public void setAsap(@Nullable Boolean asap)
    {
        isAsap = asap;
    }

    public boolean getBillPrinted()
    {
        return billPrinted;
    }

    public void setBillPrinted(boolean billPrinted)
    {
        this.billPrinted = billPrinted;
    }

    public void setOrderId(@Nullable Guid orderId) {
        this.orderId = orderId;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryStatus getStatus() {
        return this.status;
    }

    // Stores the value without a check; the not-null status column needs a non-null value when
    // saved.
    public void setStatus(@org.jetbrains.annotations.NotNull DeliveryStatus status) {

        this.status = status;
    }

    // True when status is one of DeliveryStatus.CLOSED_STATUSES; timestamps such as closeTime play
    // no part.
    public boolean isClosed()
    {
        return DeliveryStatus.CLOSED_STATUSES.contains(status);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return this.date;
    }

    @org.jetbrains.annotations.NotNull
    public Group getGroup() {
        return this.group;
    }


    @Nullable
    public Date getActualTime() {
        return this.actualTime;
    }

    @Nullable
    public Date getSendTime() {
        return this.sendTime;
    }

    @Nullable
    public Date getCookingFinishTime() {
        return cookingFinishTime;
    }

    @Nullable
    public Customer getFrontCustomer() {
        return customer;
    }

    public void setFrontCustomer(@Nullable Customer customer) {
        this.customer = customer;
    }

    @Nullable
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(@Nullable String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    // Overrides the parent's department accessors to use this class's own department field.
    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public DeliveryAddress getAddress() {
        return address;
    }

    public void setAddress(@Nullable DeliveryAddress address) {
        this.address = address;
    }

    @Nullable
    @Override
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public void setCustomer(@Nullable Customer customer) {
        this.customer = customer;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryProblem getProblem() {
        return problem;
    }

    public void setProblem(@org.jetbrains.annotations.NotNull DeliveryProblem problem) {
        this.problem = problem;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Nullable
    public Date getConfirmTime() {
        return confirmTime;
    }

    // Passes the value through DateUtils.copyDate before storing, like the other timestamp
    // setters; the getters return the stored field itself.
    public void setConfirmTime(@Nullable Date confirmTime) {
        this.confirmTime = DateUtils.copyDate(confirmTime);
    }

    @Nullable
    public Date getPackedTime() {
        return packedTime;
    }

    public void setPackedTime(@Nullable Date packedTime) {
        this.packedTime = DateUtils.copyDate(packedTime);
    }

    @Nullable
    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(@Nullable String sourceKey) {
        this.sourceKey = sourceKey;
    }

    @Nullable
    public MarketingSource getMarketingSource() {
        return marketingSource;
    }

    public void setMarketingSource(@Nullable MarketingSource marketingSource) {
        this.marketingSource = marketingSource;
    }

    public User getCourier() {
        return courier;
    }

    public void setCourier(User courier) {
        this.courier = courier;
    }

    @Nullable
    public DeliveryExternalCourierServiceData getEcsData() {
        return ecsData;
    }

    public void setEcsData(@Nullable DeliveryExternalCourierServiceData ecsData) {
        this.ecsData = ecsData;
    }

    @Nullable
    public User getDeliveryOperator() {
        return deliveryOperator;
    }

    public void setDeliveryOperator(@Nullable User deliveryOperator) {
        this.deliveryOperator = deliveryOperator;
    }

    @Nullable
    public String getDeliveryCancelComment() {
        return deliveryCancelComment;
    }

    public void setDeliveryCancelComment(@Nullable String deliveryCancelComment) {
        this.deliveryCancelComment = deliveryCancelComment;
    }

    // Returns the set held by the entity: adding or removing here changes what Hibernate saves,
    // and a removed item is deleted as an orphan.
    @org.jetbrains.annotations.NotNull
    public Set<DeliverySaleItem> getDeliverySaleItems() {
        return deliverySaleItems;
    }

    public BigDecimal getPayedSum() {
        return payedSum;
    }

    public void setPayedSum(BigDecimal payedSum) {
        this.payedSum = payedSum;
    }

    public Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(Date closeTime) {
        this.closeTime = DateUtils.copyDate(closeTime);
    }

    @Nullable
    public Date getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(Date cancelTime) {
        this.cancelTime = DateUtils.copyDate(cancelTime);
    }

    public DeliveryCancelCause getDeliveryCancelCause() {
        return deliveryCancelCause;
    }

    public boolean isSelfService() {
        return isSelfService;
    }

    public void setDeliveryCancelCause(DeliveryCancelCause deliveryCancelCause) {
        this.deliveryCancelCause = deliveryCancelCause;
    }
    public boolean isPrintedBillActual() {
        return isPrintedBillActual;
    }

    public void setPrintedBillActual(boolean printedBillActual) {
        isPrintedBillActual = printedBillActual;
    }

    // Goes through copyDate as well; sendTime and cookingFinishTime have getters only in this
    // class.
    public void setActualTime(Date actualTime) {
        this.actualTime = DateUtils.copyDate(actualTime);
    }

    // Returns the entity's own set; this side owns the deliveryId join column, so Hibernate writes
    // the link for responses added here and deletes removed ones as orphans.
    @org.jetbrains.annotations.NotNull
    public Set<SurveyItemResponse> getOpinionMarks(){
        return opinionMarks;
    }

    @Nullable
    public Double getAvgMark() {
        return avgMark;
    }

    @Nullable
    public Double getAvgCourierMark() {
        return avgCourierMark;
    }

    @Nullable
    public Double getAvgOperatorMark() {
        return avgOperatorMark;
    }

    @Nullable
    public Double getAvgFoodMark() {
        return avgFoodMark;
    }

    @Nullable
    public String getOpinionComment() {
        return opinionComment;
    }

    public void setOpinionComment(@Nullable String opinionComment) {
        this.opinionComment = opinionComment;
    }

    // Stores the overall average as given; none of the four mark setters applies a range check.
    public void setAvgMark(@Nullable Double avgMark) {
        this.avgMark = avgMark;
    }

    public void setAvgCourierMark(@Nullable Double avgCourierMark) {
        this.avgCourierMark = avgCourierMark;
    }

    public void setAvgOperatorMark(@Nullable Double avgOperatorMark) {
        this.avgOperatorMark = avgOperatorMark;
    }

    public void setAvgFoodMark(@Nullable Double avgFoodMark) {
        this.avgFoodMark = avgFoodMark;
    }

}
