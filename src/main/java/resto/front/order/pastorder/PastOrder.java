/*
 * Holds one closed order or receipt from sales history as a mutable data holder. Scalar fields are
 * filled through setters after construction. Line items, payments and guest-card transactions are
 * appended through add methods. Only orderId is fixed at construction, since it has no setter. The
 * three date setters pass their argument through DateUtils.copyDate before storing it, while each
 * getter returns the stored object or collection itself.
 */
package resto.front.order.pastorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.config.RestaurantSection;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.CashRegister;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Заказ/чек из истории продаж.
 */
@DataClass
public class PastOrder {

    /**
     * Set only by the public constructor; the protected no-arg constructor leaves it null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;

    /**
     * Информация о групповой заявке, в рамках которой был сделан заказ, соответствующий этому чеку.
     */
    @Nullable
    private PastOrderGroupInfo groupOrder;

    /**
     * Информация об источнике заказа.
     */
    @Nullable
    private PastOrderSourceInfo sourceOrder;

    /**
     * A primitive, so it reads 0 until setNumber is called; the annotation cannot tell a missing
     * value from order number 0.
     */
    @NotNull
    private int number;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date openTime;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date closeTime;

    @Nullable
    private User cashier;

    @Nullable
    private User waiter;

    @Nullable
    private CashRegister cashRegister;

    @NotNull
    private int cafeSessionNumber;

    /**
     * Carries only the Hibernate annotation, and setCafeSessionId does no null check, so it can
     * hold null.
     */
    @NotNull
    private Guid cafeSessionId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date cafeSessionOpenTime;

    /**
     * Starts as an empty list, but setFiscalChequeNumbers replaces it with the caller's own list
     * object rather than filling this one.
     */
    @org.jetbrains.annotations.NotNull
    private List<Integer> fiscalChequeNumbers = new ArrayList<>();

    /**
     * Reads 0 when it was never set.
     */
    private int tableNumber;

    @Nullable
    private RestaurantSection restaurantSection;

    @Nullable
    private OrderType orderType;

    private boolean hasVatInvoice;

    /**
     * Boxed, so it has three states: true, false, or null when never set, unlike deleted, which
     * defaults to false.
     */
    @Nullable
    private Boolean storned;

    private boolean deleted;

    /**
     * Final and exposed by getItems only as an Iterable, so entries are added through addItem, and
     * the ArrayList keeps them in insertion order.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<PastOrderItem> items = new ArrayList<>();

    /**
     * Same pattern as items: appended only through addPayment and read through getPayments.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<PastOrderPayment> payments = new ArrayList<>();

    /**
     * Информация о транзакциях списания средств со счета гостя, привязанного к карте гостиничной системы.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<PastOrderHrsTransaction> cardTransactions = new ArrayList<>();

    /**
     * Список заказов/чеков из прочих групп, которые включены в одну групповую заявку вместе с данным заказом/чеком.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<PastOrder> groupPastOrders = new ArrayList<>();

    @Nullable
    private String writeoffReason;

    /**
     * Starts empty; setPublicExternalData swaps in the caller's map object, and the getter returns
     * that same map, so edits made through it change this order.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<String, String> publicExternalData = new HashMap<>();

    @Nullable
    private String originName;

    /**
     * Leaves every field at its default: orderId and the dates null, numbers 0, flags false, and
     * the collections empty.
     */
    protected PastOrder() {
    }

    public PastOrder(@org.jetbrains.annotations.NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @Nullable
    public PastOrderGroupInfo getGroupOrder() {
        return groupOrder;
    }

    public void setGroupOrder(@Nullable PastOrderGroupInfo groupOrder) {
        this.groupOrder = groupOrder;
    }

    @Nullable
    public PastOrderSourceInfo getSourceOrder() {
        return sourceOrder;
    }

    public void setSourceOrder(@Nullable PastOrderSourceInfo sourceOrder) {
        this.sourceOrder = sourceOrder;
    }

    public void setOpenTime(@org.jetbrains.annotations.NotNull Date openTime) {
        // Like setCloseTime and setCafeSessionOpenTime, stores the result of DateUtils.copyDate
        // rather than the argument; getOpenTime then returns that stored object as is.
        this.openTime = DateUtils.copyDate(openTime);
    }

    public void setCloseTime(@org.jetbrains.annotations.NotNull Date closeTime) {
        this.closeTime = DateUtils.copyDate(closeTime);
    }

    public void setCashier(@Nullable User cashier) {
        this.cashier = cashier;
    }

    public void setWaiter(@Nullable User waiter) {
        this.waiter = waiter;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setCashRegister(@Nullable CashRegister cashRegister) {
        this.cashRegister = cashRegister;
    }

    public void setCafeSessionNumber(int cafeSessionNumber) {
        this.cafeSessionNumber = cafeSessionNumber;
    }

    public void setCafeSessionId(Guid cafeSessionId) {
        this.cafeSessionId = cafeSessionId;
    }

    public void setCafeSessionOpenTime(@org.jetbrains.annotations.NotNull Date cafeSessionOpenTime) {
        this.cafeSessionOpenTime = DateUtils.copyDate(cafeSessionOpenTime);
    }

    public void setFiscalChequeNumbers(@org.jetbrains.annotations.NotNull List<Integer> fiscalChequeNumbers) {
        // Keeps a reference to the given list, so changes the caller later makes to it show
        // through getFiscalChequeNumbers.
        this.fiscalChequeNumbers = fiscalChequeNumbers;
    }

    public void addItem(@org.jetbrains.annotations.NotNull PastOrderItem item) {
        items.add(item);
    }

    public void addPayment(@org.jetbrains.annotations.NotNull PastOrderPayment payment) {
        payments.add(payment);
    }

    public void addHrsTransaction(@org.jetbrains.annotations.NotNull PastOrderHrsTransaction hrsTransaction) {
        // The only method that adds card transactions, although getHrsCardTransactions also
        // returns the live collection, which callers can change.
        cardTransactions.add(hrsTransaction);
    }

    public int getNumber() {
        return number;
    }

    @org.jetbrains.annotations.NotNull
    public Date getOpenTime() {
        return openTime;
    }

    @org.jetbrains.annotations.NotNull
    public Date getCloseTime() {
        return closeTime;
    }

    @Nullable
    public User getCashier() {
        return cashier;
    }

    @Nullable
    public User getWaiter() {
        return waiter;
    }

    @Nullable
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    public int getCafeSessionNumber() {
        return cafeSessionNumber;
    }

    public Guid getCafeSessionId() {
        return cafeSessionId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getCafeSessionOpenTime() {
        return cafeSessionOpenTime;
    }

    @org.jetbrains.annotations.NotNull
    public List<Integer> getFiscalChequeNumbers() {
        return fiscalChequeNumbers;
    }

    public void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    public int getTableNumber() {
        return tableNumber;
    }

    @Nullable
    public RestaurantSection getRestaurantSection() {
        return restaurantSection;
    }

    public void setRestaurantSection(@Nullable RestaurantSection restaurantSection) {
        this.restaurantSection = restaurantSection;
    }

    @Nullable
    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(@Nullable OrderType orderType) {
        this.orderType = orderType;
    }

    public boolean isHasVatInvoice() {
        return hasVatInvoice;
    }

    /**
     * Takes a boxed Boolean but stores a primitive, so passing null throws NullPointerException on
     * unboxing.
     */
    public void setHasVatInvoice(Boolean hasVatInvoice) {
        this.hasVatInvoice = hasVatInvoice;
    }

    @Nullable
    public Boolean isStorned() {
        // May return null; a caller writing if (order.isStorned()) gets a NullPointerException
        // when the flag was never set.
        return storned;
    }

    public void setStorned(@Nullable Boolean storned) {
        this.storned = storned;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @org.jetbrains.annotations.NotNull
    public Iterable<PastOrderItem> getItems() {
        // Returns the internal list typed as Iterable; remove on its iterator would still change
        // the order's items.
        return items;
    }

    @org.jetbrains.annotations.NotNull
    public Iterable<PastOrderPayment> getPayments() {
        return payments;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<PastOrderHrsTransaction> getHrsCardTransactions() {
        return cardTransactions;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<PastOrder> getGroupPastOrders() {
        // Returns the live collection; there is no add method or setter, so callers fill it by
        // adding through this getter.
        return groupPastOrders;
    }

    public void setWriteoffReason(@Nullable String writeoffReason) {
        this.writeoffReason = writeoffReason;
    }

    @Nullable
    public String getWriteoffReason() {
        return writeoffReason;
    }

    public void setPublicExternalData(@org.jetbrains.annotations.NotNull Map<String, String> publicExternalData) {
        this.publicExternalData = publicExternalData;
    }

    @org.jetbrains.annotations.NotNull
    public Map<String, String> getPublicExternalData() {
        return publicExternalData;
    }

    public void setOriginName(@Nullable String originName) {
        this.originName = originName;
    }

    @Nullable
    public String getOriginName() {
        return originName;
    }
}
