/*
 * Holds the sales data of one or more closed cash sessions and indexes it for incentive
 * calculators. The constructors call init, which builds lookup maps from session id, order id and
 * dish to closing events, orders, dish lists, deliveries and positive dish sums. Calculators such
 * as the payment-type calculators query these maps through getters like getOrderDishes. A copy
 * constructor gives each copy its own per-order dish lists and shares the remaining maps
 * read-only. A mutable parameters map lets callers pass extra values between calculation steps.
 */
package resto.incentive.context;

import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.MissingOrderIdException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.IncentiveBase;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.SessionBase;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.delivery.Delivery;
import resto.incentive.service.SessionData;
import resto.index.IntervalCriteria;
import resto.utils.ExceptionTestUtil;

public class CalculationContext {
    private SessionData data;
    private DepartmentEntity department;
    /**
     * Non-null only for contexts built from a session collection; isMultiSession relies on this.
     */
    private @Nullable Collection<SessionData> dataCollection;
    private @Nullable IntervalCriteria<Date> periodWithTime;
    /**
     * Order id to that order's dishes. An order without dishes has no key, so lookups for it
     * return null.
     */
    private Map<Guid, List<ItemSaleEvent>> orderToDishesMap;
    /**
     * Dish to its order; its key set is the dish collection returned by getDishes.
     */
    private Map<ItemSaleEvent, OrderPaymentEvent> dishToOrderMap;
    private Map<Guid, Delivery> orderDeliveryMap;
    private Map<Guid, OrderPaymentEvent> orderMap;
    private Map<String, Object> parameters;
    private Map<Guid, CloseSessionEvent> sessionIdSessionEventMap;
    private Map<Guid, CloseSessionEvent> orderIdSessionEventMap;
    /**
     * Order id to the total of that order's positive discounted dish sums.
     */
    private Map<Guid, BigDecimal> orderSumMap;

    public CalculationContext() {
    }

    /**
     * Single-session context: data is set and dataCollection stays null, so isMultiSession is
     * false and toString shows the session.
     */
    public CalculationContext(DepartmentEntity department, SessionData sessionData) {
        this.data = sessionData;
        this.department = department;
        init(Collections.singleton(data));
    }

    /**
     * Multi-session context: data stays null, so getSingleSession fails unless setData is called
     * later.
     */
    public CalculationContext(DepartmentEntity department, Collection<SessionData> sessionDataCollection,
                              @Nullable IntervalCriteria<Date> periodWithTime) {
        this.dataCollection = sessionDataCollection;
        this.department = department;
        this.periodWithTime = periodWithTime;
        init(sessionDataCollection);
    }

    /**
     * Copies another context. Dish lists per order are new lists, so sorting or editing them here
     * leaves the source alone. The other maps are unmodifiable views of the source's maps, so
     * changes made in the source show through. On a copy, addContextParameter throws
     * UnsupportedOperationException.
     */
    public CalculationContext(CalculationContext context) {
        this.data = context.data;
        this.department = context.department;
        this.dataCollection = (context.dataCollection != null) ? new ArrayList<>(context.dataCollection) : null;

        this.periodWithTime = context.periodWithTime;

        this.orderToDishesMap = new HashMap<>(context.orderToDishesMap.size());
        context.orderToDishesMap.forEach((key, value) -> {
            List list = this.orderToDishesMap.put(key, new ArrayList<>(value));
        });

        this.dishToOrderMap = Collections.unmodifiableMap(context.dishToOrderMap);
        this.orderDeliveryMap = Collections.unmodifiableMap(context.orderDeliveryMap);
        this.orderMap = Collections.unmodifiableMap(context.orderMap);
        this.parameters = Collections.unmodifiableMap(context.parameters);
        this.sessionIdSessionEventMap = Collections.unmodifiableMap(context.sessionIdSessionEventMap);
        this.orderIdSessionEventMap = Collections.unmodifiableMap(context.orderIdSessionEventMap);
        this.orderSumMap = Collections.unmodifiableMap(context.orderSumMap);
    }

    /**
     * Order matters here. sessionIdSessionEventMap must exist before orderIdSessionEventMap, whose
     * values come from getSessionBySessionId. orderMap must exist before dishToOrderMap, which
     * resolves orders through getOrderByOrderId. Each toMap call throws IllegalStateException on a
     * duplicate key, such as two sessions with one id or two orders with one order id.
     */
    private void init(Collection<SessionData> sessionDataCollection) {
        sessionIdSessionEventMap = sessionDataCollection
                .stream().map(SessionData::getCloseEvent)
                .collect(Collectors.toMap(CloseSessionEvent::getSessionId, c -> c));
        orderIdSessionEventMap = sessionDataCollection.stream()
                .map(SessionData::getOrders).flatMap(Collection::stream)
                .collect(Collectors.toMap(OrderPaymentEvent::getOrderId, this::getSessionBySessionId));

        parameters = new HashMap<>();
        // groupingBy collects each order's dishes into a list in stream order, across all
        // sessions.
        orderToDishesMap = sessionDataCollection.stream()
                .map(SessionData::getDishes).flatMap(Collection::stream)
                .collect(Collectors.groupingBy(ItemSaleEvent::getOrderId));
        orderMap = sessionDataCollection.stream()
                .map(SessionData::getOrders).flatMap(Collection::stream)
                .collect(Collectors.toMap(OrderPaymentEvent::getOrderId, c -> c));

        orderDeliveryMap = sessionDataCollection.stream()
                .map(SessionData::getDeliveries).flatMap(Collection::stream)
                .collect(Collectors.toMap(Delivery::getOrderId, c -> c));

        // Every dish must belong to an order in orderMap; otherwise getOrderByOrderId throws
        // MissingOrderIdException and construction fails.
        dishToOrderMap = sessionDataCollection
                .stream().map(SessionData::getDishes).flatMap(Collection::stream)
                .collect(Collectors.toMap(c -> c, this::getOrderByOrderId));

        orderSumMap = new HashMap<>();
        for (Map.Entry<Guid, List<ItemSaleEvent>> entry : orderToDishesMap.entrySet()) {
            BigDecimal result = BigDecimal.ZERO;
            for (ItemSaleEvent itemSaleEvent : entry.getValue()) {
                BigDecimal sum = itemSaleEvent.getDishDiscountSum();
                // Only positive discounted sums are added. Example: dishes of 50, -10 and 20 give
                // an order sum of 70.
                if (sum.signum() > 0) {
                    result = result.add(sum);
                }
            }
            orderSumMap.put(entry.getKey(), result);
        }
    }

    /**
     * Looks up the closing event of the entity's session and throws a RestoException instead of
     * returning null when no session matches.
     */
    public @NotNull
    CloseSessionEvent getSessionBySessionId(@NotNull SessionBase entityWithSessionId) {
        Guid sessionId = entityWithSessionId.getSessionId();
        CloseSessionEvent cse = sessionIdSessionEventMap.get(sessionId);
        if (cse == null) {
            throw RestoException.format("Session not found by sessionId %s of entity %s", sessionId, entityWithSessionId);
        }
        return cse;
    }

    /**
     * Looks up the session by the entity's order id, using the map built from the orders in init;
     * unknown ids raise a RestoException.
     */
    public @NotNull
    CloseSessionEvent getSessionByOrderId(@NotNull IncentiveBase entityWithOrderId) {
        Guid orderId = entityWithOrderId.getOrderId();
        CloseSessionEvent cse = orderIdSessionEventMap.get(orderId);
        if (cse == null) {
            throw RestoException.format("Session not found by orderId %s of entity %s", orderId, entityWithOrderId);
        }
        return cse;
    }

    /**
     * Resolves the order of any entity carrying an order id; an unknown id raises
     * MissingOrderIdException.
     */
    public @NotNull
    OrderPaymentEvent getOrderByOrderId(@NotNull IncentiveBase entityWithOrderId) {
        Guid orderId = entityWithOrderId.getOrderId();
        OrderPaymentEvent op = orderMap.get(orderId);
        if (op == null) {
            throw new MissingOrderIdException(orderId, entityWithOrderId);
        }

        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // The test-exception hook runs only when RestoProperties enables it, and only after the
        // lookup succeeded.
        if (properties.isAllowTestExceptions()) {
            ExceptionTestUtil.assertNewTestException(op.getId().format(), orderId, entityWithOrderId);
        }
        return op;
    }

    /**
     * Valid only for single-session contexts or after setData; otherwise data is null.
     */
    public CloseSessionEvent getSingleSession() {
        return data.getCloseEvent();
    }

    /**
     * Returns a live key-set view with no defined order.
     */
    public Collection<ItemSaleEvent> getDishes() {
        return dishToOrderMap.keySet();
    }

    public Collection<Delivery> getDeliveries() {
        return orderDeliveryMap.values();
    }

    public Collection<OrderPaymentEvent> getOrders() {
        return orderMap.values();
    }

    /**
     * Needs dataCollection, so it is meant for multi-session contexts. The lazy transform is
     * copied into a new list, so the caller can change the result.
     */
    public List<CloseSessionEvent> getSessionList() {
        return new ArrayList<>(Collections2.transform(dataCollection, SessionData.FUNCTION_SESSION_EVENT));
    }

    public OrderPaymentEvent getDishOrder(ItemSaleEvent itemSaleEvent) {
        return dishToOrderMap.get(itemSaleEvent);
    }

    /**
     * Returns the context's own list, not a copy, and null for an order with no dishes.
     */
    public Collection<ItemSaleEvent> getOrderDishes(OrderPaymentEvent orderPaymentEvent) {
        return orderToDishesMap.get(orderPaymentEvent.getOrderId());
    }

    public Delivery getOrderDelivery(Guid orderId) {
        return orderDeliveryMap.get(orderId);
    }

    public Object getContextParameter(String parameterName) {
        return parameters.get(parameterName);
    }

    public void addContextParameter(String parameterName, Object value) {
        parameters.put(parameterName, value);
    }

    public boolean isMultiSession() {
        return dataCollection != null;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    /**
     * Chooses the session list when the context holds a collection, otherwise wraps the single
     * session.
     */
    public Collection<CloseSessionEvent> collectSessions() {
        if (isMultiSession()) {
            return getSessionList();
        }
        return Collections.singleton(getSingleSession());
    }

    public void setPeriod(@Nullable IntervalCriteria<Date> periodWithTime) {
        this.periodWithTime = periodWithTime;
    }

    public @Nullable
    IntervalCriteria<Date> getPeriodWithTime() {
        return periodWithTime;
    }

    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    public void setData(SessionData data) {
        this.data = data;
    }

    /**
     * Returns null for orders that had no dishes, since init adds sums only for orders with dish
     * lists.
     */
    public BigDecimal getOrderSum(Guid orderId) {
        return orderSumMap.get(orderId);
    }

    @Override
    public String toString() {
        // Without single-session data it prints the interval. Otherwise it prints the session
        // number, the closing date and the opening date and time; %<tT reuses the opening date
        // argument.
        return (data == null)
                ? String.format("%s@%08x {interval %s}", getClass().getSimpleName(), System.identityHashCode(this), periodWithTime)
                : String.format("%s@%08x {session #%d on %tF opened %tF %<tT}", getClass().getSimpleName(),
                System.identityHashCode(this), data.getCloseEvent().getSessionNumber(), data.getCloseEvent().getDate(),
                data.getCloseEvent().getOpenDate());
    }
}
