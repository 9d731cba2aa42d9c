/*
 * Persists a table reservation or banquet for one restaurant group. It holds the date, guests,
 * duration, reserved tables, customer contact data, prepayment and, for banquets, the sale items
 * belonging to it. A reservation starts in status NEW, with creation and modification stamps taken
 * from the current terminal session. setStatus records when guests arrive and leave as the status
 * moves to EATING and CLOSED. save refreshes the modification stamp before every write. The public
 * Property constants are typed handles naming persisted fields. The date, group and orderId
 * columns are indexed, and the date index is clustered.
 */
package resto.front.reserve;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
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
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.BanquetSaleItem;
import resto.back.sales.OrderBase;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.SimpleDepartmentableEntity;
import resto.config.Group;
import resto.config.Table;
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
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.card.DiscountCardType;
import resto.front.customer.Customer;
import resto.front.customer.WithAnonymized;
import resto.front.customer.WithCustomer;
import resto.utils.DateUtils;

@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@AccessType("field")
@TableIndexes({
        @TableIndex(columnNames = "date", clustered = true),
        @TableIndex(columnNames = "group"),
        @TableIndex(columnNames = "orderId")
})
@DependsOn({City.class, Street.class, Region.class})
@FrontSourceEntity(override = "payedSum ? sum(BanquetSaleItem::getDishDiscountSum")
public class Reserve extends SimpleDepartmentableEntity implements Serializable, WithAnonymized, WithCustomer,
        OrderBase {

    // Each constant's string matches the name of the field it refers to, so renaming a field means
    // updating its constant as well.
    public static final Property<Boolean> ANONYMIZED = new Property<>("anonymized");

    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final ComparableProperty<Guid> ORDER_ID = new ComparableProperty<>("orderId");

    public static final ComparableProperty<Date> DATE = new ComparableProperty<>("date");

    public static final Property<Group> GROUP = new Property<>("group");


    public static final EnumProperty<ReserveStatus> STATUS = new EnumProperty<>("status");

    public static final Property<Customer> CUSTOMER = new Property<>("customer");


    @DefaultBool(false)
    private boolean anonymized;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;

    // Required; the Hibernate constructor leaves it null only until the row's values are filled
    // in.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid orderId;

    private int guests;

    private int durationMinutes;

    @Column(length = 2000)
    private String comment;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DiscountCardType cardType;

    private boolean shouldRemind;

    // Set by the public constructor; save rewrites modified every time but fills created only when
    // it is missing.
    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private OperationInfo created;

    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private OperationInfo modified;

    // Stamped by setStatus with the terminal operation date on entering EATING; guestGoOut is
    // stamped on CLOSED and cleared again on re-entering EATING.
    private Date guestComing;

    private Date guestGoOut;

    private ReserveStatus status;

    private String cardNumber = "";

    @DefaultString("")
    private String activityType = "";

    @NotNull
    @DefaultNumber(0)
    @Type(type = "resto.db.hibernate.type.DefaultZeroIntegerType")
    private int syncRevision;

    @NotNull
    @DefaultBool(false)
    private boolean isBanquet;

    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "Reserve"),
                    @Parameter(name = "fieldName", value = "reservedTables")})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Table> reservedTables = new HashSet<>();


    // Loaded eagerly and linked back by reserveId; all operations cascade to the items, and with
    // DELETE_ORPHAN an item removed from this set is deleted when the reservation is saved.
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "reserveId")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @org.jetbrains.annotations.NotNull
    private Set<BanquetSaleItem> banquetSaleItems = new HashSet<>();

    // Stays null unless a cause is set explicitly; setStatus never touches it, even when
    // cancelling.
    private ReserveCancelCause cancelCause = null;

    // Final: fixed by the public constructor and never reassigned, so a reservation cannot move to
    // another group.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Group group;

    @DefaultString("")
    private String customerPhoneNumber;

    @DefaultString("")
    private String customerEmail;

    // Optional link to a customer through the customerId column; the phone and email fields above
    // are set separately and are not derived from it.
    @ManyToOne
    @JoinColumn(name = "customerId")
    @DefaultNull
    private Customer customer;

    /**
     * Номер заказа с точки зрения партнера
     * Необязательное поле
     */
    @DefaultString("")
    private String orderNumber = "";

    /**
     * Сумма предоплаты
     */
    @DefaultNull
    private BigDecimal payedSum;

    @DefaultNumber(0)
    private int number;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid externalId;

    // No-arg constructor for Hibernate, which writes fields directly since access is by field. The
    // final and required fields are set to null here only because Java requires finals to be
    // assigned.
    @ConstructorWithoutArgs
    protected Reserve() { //for hibernate
        date = null;
        group = null;

        created = null;
        modified = null;
    }

    public Reserve(@org.jetbrains.annotations.NotNull Date date, @org.jetbrains.annotations.NotNull Group group) {
        // Takes a fresh identifier from Guid.next, so every reservation built this way gets a new
        // id.
        super(Guid.next());

        this.date = DateUtils.copyDateNotNull(date);
        // Both stamps are taken from the current terminal session at construction; save refreshes
        // modified later.
        this.modified = TerminalSessionImpl.getOperationInfo();
        this.created = TerminalSessionImpl.getOperationInfo();
        // New reservations count as active, since isActive accepts NEW and EATING.
        this.status = ReserveStatus.NEW;
        this.group = group;
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public boolean isAnonymized() {
        return anonymized;
    }

    public void setAnonymized(boolean anonymized) {
        this.anonymized = anonymized;
    }

    // Adds to the existing set: tables already present are not duplicated, and none are removed.
    public void addReservedTables(Collection<Table> reservedTables) {
        this.reservedTables.addAll(reservedTables);
    }

    // True only for NEW and EATING; every other status, including CLOSED, counts as inactive.
    public boolean isActive() {
        return status == ReserveStatus.EATING || status == ReserveStatus.NEW;
    }

    public boolean isNew() {
        return status == ReserveStatus.NEW;
    }

    public void setStatus(ReserveStatus status) {
        // Setting the current status again does nothing, so repeating EATING does not move
        // guestComing. Example: NEW to EATING stamps guestComing and clears guestGoOut, then
        // EATING to CLOSED stamps guestGoOut. Going back to EATING later restamps guestComing and
        // clears guestGoOut again. Other statuses change no times.
        if (this.status != status) {
            this.status = status;
            if (this.status == ReserveStatus.EATING) {
                guestComing = TerminalSessionImpl.getOpDate();
                guestGoOut = null;
            } else if (this.status == ReserveStatus.CLOSED) {
                guestGoOut = TerminalSessionImpl.getOpDate();
            }
        }
    }

    @Override
    public void save() {
        // Covers instances without a creation stamp, such as ones built by the no-arg constructor,
        // before the parent save writes the row.
        if (created == null) {
            created = TerminalSessionImpl.getOperationInfo();
        }
        // Refreshed on every save, before delegating, so the stored row carries the current
        // session's operation info.
        modified = TerminalSessionImpl.getOperationInfo();
        super.save();
    }

    @Nullable
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        this.date = DateUtils.copyDate(date);
    }

    @Override
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(Guid orderId) {
        this.orderId = orderId;
    }

    public int getGuests() {
        return guests;
    }

    public void setGuests(int guests) {
        this.guests = guests;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public DiscountCardType getCardType() {
        return cardType;
    }

    public void setCardType(DiscountCardType cardType) {
        this.cardType = cardType;
    }

    public boolean isShouldRemind() {
        return shouldRemind;
    }

    public void setShouldRemind(boolean shouldRemind) {
        this.shouldRemind = shouldRemind;
    }

    @org.jetbrains.annotations.NotNull
    public OperationInfo getCreated() {
        return created;
    }

    public void setCreated(@org.jetbrains.annotations.NotNull OperationInfo created) {
        this.created = created;
    }

    @org.jetbrains.annotations.NotNull
    public OperationInfo getModified() {
        return modified;
    }

    public void setModified(@org.jetbrains.annotations.NotNull OperationInfo modified) {
        this.modified = modified;
    }

    public Date getGuestComing() {
        return guestComing;
    }

    public void setGuestComing(Date guestComing) {
        this.guestComing = DateUtils.copyDate(guestComing);
    }

    public Date getGuestGoOut() {
        return guestGoOut;
    }

    public void setGuestGoOut(Date guestGoOut) {
        this.guestGoOut = DateUtils.copyDate(guestGoOut);
    }

    public ReserveStatus getStatus() {
        return status;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public int getSyncRevision() {
        return syncRevision;
    }

    public void setSyncRevision(int syncRovision) {
        this.syncRevision = syncRovision;
    }

    public boolean isBanquet() {
        return isBanquet;
    }

    public void setIsBanquet(boolean isBanquet) {
        this.isBanquet = isBanquet;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Table> getReservedTables() {
        // Returns the entity's own set, so changes made through it are what gets persisted as
        // reserved tables.
        return reservedTables;
    }

    @org.jetbrains.annotations.NotNull
    public Set<BanquetSaleItem> getBanquetSaleItems() {
        // Returns the live set; an item removed through it becomes an orphan that the cascade
        // deletes on save.
        return banquetSaleItems;
    }

    public void setBanquetSaleItems(@org.jetbrains.annotations.NotNull Set<BanquetSaleItem> banquetSaleItems) {
        this.banquetSaleItems = banquetSaleItems;
    }

    public ReserveCancelCause getCancelCause() {
        return cancelCause;
    }

    public void setCancelCause(ReserveCancelCause cause) {
        this.cancelCause = cause;
    }

    @org.jetbrains.annotations.NotNull
    public Group getGroup() {
        return group;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    @Override
    @Nullable
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    // Can be null, since the column defaults to null and nothing here sets it to zero.
    public BigDecimal getPayedSum() {
        return payedSum;
    }

    public void setPayedSum(BigDecimal payedSum) {
        this.payedSum = payedSum;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
