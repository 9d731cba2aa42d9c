/*
 * Answers remote queries for closed orders. Four entry points each select order payment events, by
 * order number, order id, close-time range or payment sum, and pass them to one shared builder.
 * The builder runs twice. The first pass builds past orders for other orders that share a group
 * order id with the requested ones, keyed by that group id. The second pass builds the requested
 * orders and attaches those siblings to them. Each pass bulk-loads session close events, item
 * sales, payment transactions, HRS card transactions and detailed VAT invoices by order id, then
 * creates one PastOrder per payment event.
 */
package resto.front.order.pastorder;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoException;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.DishDeletionStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.sales.dao.DbSaleEventsDao;
import resto.back.vatinvoice.model.DetailedVatInvoice;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSessionProperties;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.hrs.HrsCardTransaction;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.SalesUtil;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "pastOrders")
public class PastOrdersService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Lower bound used when a caller passes no minCloseTime: the current time minus three months.
     * Only events closed within that window are searched.
     */
    private static final int SEARCH_MONTHS_COUNT = 3;

    /**
     * The RPC argument isNumberPartial reaches this method as isEndOfOrderNumber and is forwarded
     * unchanged. A null maxCloseTime is also passed through as is.
     */
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static @NotNull Collection<PastOrder> getPastOrdersByNumber(
            @Arg("searchNumber") int searchNumber,
            @Arg("minCloseTime") @Nullable Date minCloseTime,
            @Arg("maxCloseTime") @Nullable Date maxCloseTime,
            @Arg("isNumberPartial") boolean isEndOfOrderNumber) {
        // searchNumber fills both of the first two parameters, so the lookup is given a single
        // number rather than a span.
        Collection<OrderPaymentEvent> paymentEvents = SalesUtil.getOrderPaymentEventsByNumber(
                searchNumber,
                searchNumber,
                minCloseTime == null ? new DateTime().minusMonths(SEARCH_MONTHS_COUNT).toDate() : minCloseTime,
                maxCloseTime,
                isEndOfOrderNumber);

        return getPastOrdersImpl(paymentEvents);
    }

    /**
     * Unlike the other entry points, no default close-time window applies here. Every payment
     * event found for the id is turned into its own past order.
     */
    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static @NotNull Collection<PastOrder> getPastOrdersById(@Arg("orderId") @NotNull Guid orderId) {
        Collection<OrderPaymentEvent> paymentEvents = SalesUtil.getOrderPaymentEventsById(orderId);
        return getPastOrdersImpl(paymentEvents);
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static Collection<PastOrder> getPastOrdersByCloseTimeInterval(@Arg("minCloseTime") @Nullable Date minCloseTime,
                                                                         @Arg("maxCloseTime") @Nullable Date maxCloseTime) {

        // A null minCloseTime is replaced with the three-month default, while a null maxCloseTime
        // is passed on unchanged.
        final Collection<OrderPaymentEvent> paymentEvents = SalesUtil.getOrderPaymentEventsByCloseTime(
                minCloseTime == null ? new DateTime().minusMonths(SEARCH_MONTHS_COUNT).toDate() : minCloseTime, maxCloseTime);

        return getPastOrdersImpl(paymentEvents);
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static @NotNull Collection<PastOrder> getPastOrdersByPaymentSum(@Arg("minSum") BigDecimal minSum,
                                                                           @Arg("maxSum") BigDecimal maxSum,
                                                                           @Arg("minCloseTime") @Nullable Date minCloseTime,
                                                                           @Arg("maxCloseTime") @Nullable Date maxCloseTime) {
        // minSum and maxSum are forwarded as given. Only the close-time lower bound gets the
        // three-month default.
        Collection<OrderPaymentEvent> paymentEvents = SalesUtil.getOrderPaymentEventsByPaymentSum(
                minSum, maxSum, minCloseTime == null ? new DateTime().minusMonths(SEARCH_MONTHS_COUNT).toDate() : minCloseTime,
                maxCloseTime);

        return getPastOrdersImpl(paymentEvents);
    }

    /**
     * Two-pass build. Example: the input holds only order A, which belongs to group G. The group
     * lookup returns the events of A and B. A is dropped because it is already in the input, B is
     * built alone, and the map becomes {G: [B]}. The second pass then builds A with B nested
     * inside it. The first pass is given a null map, so nested siblings never carry siblings of
     * their own.
     */
    private static @NotNull Collection<PastOrder> getPastOrdersImpl(@NotNull Collection<OrderPaymentEvent> paymentEvents) {
        // Дополняем список заказов заказами из подстаканных заказов друг к другу,
        // у которых свои id, но один и тот же номер группового заказа

        // Собираем id заказов, из которых состоят платежи
        final Set<Guid> ordersIds = paymentEvents.stream()
                .map(OrderPaymentEvent::getOrderId)
                .collect(Collectors.toSet());

        // Собираем id подстаканных заказов
        final Set<Guid> groupOrderIds = paymentEvents.stream()
                .filter(ope -> ope.getGroupOrder() != null
                        && ope.getGroupOrder().getOrderId() != null
                        && ope.getGroupOrder().getOrderNum() != null)
                .map(ope -> ope.getGroupOrder().getOrderId())
                .collect(Collectors.toSet());

        // Подгружаем платежи для подстаканных заказов кроме уже загруженных
        final Set<OrderPaymentEvent> groupPaymentEvents = SalesUtil.getOrderPaymentEventsByGroupOrderId(groupOrderIds).stream()
                .filter(ope -> !ordersIds.contains(ope.getOrderId()))
                .collect(Collectors.toSet());

        // Берем из подстаканных заказов заказы, сгруппированные по id подстаканного заказа
        final Map<Guid, List<PastOrder>> groupPostOrdersByGroupOrderId = getPastOrdersImpl(groupPaymentEvents, null)
                .stream()
                .filter(pastOrder -> pastOrder.getGroupOrder() != null)
                .collect(Collectors.groupingBy(pastOrder -> pastOrder.getGroupOrder().getOrderId()));

        // Добавляем подстаканные заказы в список заказов
        return getPastOrdersImpl(paymentEvents, groupPostOrdersByGroupOrderId);
    }

    /**
     * Builds one PastOrder per payment event from bulk-loaded data. When the map is non-null,
     * orders from it are attached by group order id. Throws RestoException if any event's session
     * lacks an opening date in its close event.
     */
    @SuppressWarnings("unchecked")
    private static @NotNull Collection<PastOrder> getPastOrdersImpl(@NotNull Collection<OrderPaymentEvent> paymentEvents,
                                                                    @Nullable Map<Guid, List<PastOrder>> groupPostOrdersByGroupOrderId) {
        final Collection<PastOrder> result = new ArrayList<>();

        // Sets deduplicate ids, so several events of one session or one order cause a single
        // lookup per id.
        final Set<Guid> sessionsIds = new HashSet<>();
        final Set<Guid> ordersIds = new HashSet<>();

        final Map<Guid, Collection<ItemSaleEvent>> itemSaleEventsByOrderId = new HashMap<>();

        for (OrderPaymentEvent paymentEvent : paymentEvents) {
            sessionsIds.add(paymentEvent.getSessionId());
            ordersIds.add(paymentEvent.getOrderId());
            // Each order gets an empty list up front, so orders without sold items still yield a
            // non-null collection for createPastOrder.
            itemSaleEventsByOrderId.put(paymentEvent.getOrderId(), new ArrayList<ItemSaleEvent>());
        }

        final CloseSessionEventsDao closeSessionEventsDao = RestoServiceLocator.get(CloseSessionEventsDao.class);
        final Collection<CloseSessionEvent> closeSessionEvents = closeSessionEventsDao.getBySessionIds(sessionsIds);
        // Guava's uniqueIndex throws IllegalArgumentException if two close events report the same
        // session id.
        final Map<Guid, CloseSessionEvent> closeSessionEventsById = Maps.uniqueIndex(closeSessionEvents,
                CloseSessionEvent::getSessionId);

        // Item sales for every requested order, including both main dishes and modifiers. They are
        // indexed by their own entity id just below.
        final Collection<ItemSaleEvent> selectedSaleEventsForOrdersIds =
                RestoServiceLocator.get(DbSaleEventsDao.class).getByOrderIds(ordersIds);

        // The map of all the dish sales in aggregated orders associated by they ids
        final Map<Guid, ItemSaleEvent> itemSaleEventsForAllDish =
                Maps.uniqueIndex(selectedSaleEventsForOrdersIds, Entity::getId);

        // An item sale counts as a main dish when it was not sold with another dish.
        // createPastOrderItem applies the same test to set the main-dish flag.
        final Predicate<ItemSaleEvent> isMainDish = itemSaleEvent -> itemSaleEvent.getSoldWithDish() == null;
        // Only main dish without modifiers
        final Map<Guid, ItemSaleEvent> itemSalesEventForMainDish = Maps.filterValues(itemSaleEventsForAllDish, isMainDish);

        // Add all the dishes (with modifiers) associated with each order's id
        itemSalesEventForMainDish.entrySet().stream()
                .filter(itemForMainDish -> itemForMainDish.getValue().getDeletedWithWriteoff() == DishDeletionStatus.NOT_DELETED)
                .forEach(itemForMainDish -> {
                    // Only main dishes whose deletion status is NOT_DELETED are added. Their
                    // modifiers are added without checking the modifiers' own deletion status. The
                    // result is that each main dish is followed by its modifiers in the order's
                    // list.
                    itemSaleEventsByOrderId.get(itemForMainDish.getValue().getOrderId()).add(itemForMainDish.getValue());

                    // Modifiers are matched by getSoldWithItem equal to the main dish's id. This
                    // scans every loaded item sale once per main dish.
                    final Map<Guid, ItemSaleEvent> modifiersSalesEvent =
                            Maps.filterValues(itemSaleEventsForAllDish, itemSaleEvent ->
                                    itemForMainDish.getKey().equals(itemSaleEvent.getSoldWithItem()));

                    for (Map.Entry<Guid, ItemSaleEvent> itemModifier : modifiersSalesEvent.entrySet()) {
                        // A modifier goes into the list for its own order id, which is looked up
                        // in the pre-seeded map.
                        itemSaleEventsByOrderId.get(itemModifier.getValue().getOrderId()).add(itemModifier.getValue());
                    }
                });

        final Collection<? extends OrderPaymentTransaction> payments =
                SalesUtil.getOrderPaymentTransactionsByOrdersIds(ordersIds);
        // HashMultimap stores values in sets, so transactions that are equal by equals() collapse
        // into one entry. get() returns an empty collection for orders without payments, never
        // null.
        final Multimap<Guid, OrderPaymentTransaction> paymentTransactionsByOrderId =
                HashMultimap.create(payments.size(), 1);
        for (OrderPaymentTransaction paymentTransaction : payments) {
            paymentTransactionsByOrderId.put(paymentTransaction.getOrderId(), paymentTransaction);
        }

        // Запрашиваем транзакции частями по списку id заказов
        final List<HrsCardTransaction> cardTransactions = PropertyUtil.split1(ordersIds,
                ordersIdsPart -> TypedCriteria.forClass(HrsCardTransaction.class)
                        .add(CardTransaction.ORDER_ID.isIn(ordersIdsPart))
                        .list());

        // Multimaps.index yields an immutable list multimap. Orders without HRS transactions get
        // an empty list from get().
        final Multimap<Guid, HrsCardTransaction> hrsCardTransactionByEventId =
                Multimaps.index(cardTransactions, CardTransaction::getOrderId);

        // Only the order ids are kept. An order is marked as having a VAT invoice if it has either
        // a detailed invoice here or a vatInvoiceId on its payment event.
        final Set<Guid> orderIdsWithDetailedInvoices = PropertyUtil.split1(
                ordersIds,
                orderIdsPart -> TypedCriteria.forClass(DetailedVatInvoice.class)
                        .add(DetailedVatInvoice.ORDER_ID.isIn(orderIdsPart))
                        .list())
                .stream()
                .map(DetailedVatInvoice::getOrderId)
                .collect(Collectors.toSet());

        // Result order follows the iteration order of paymentEvents. Two events with the same
        // order id produce two past orders that share the same item, payment and HRS collections.
        for (OrderPaymentEvent paymentEvent : paymentEvents) {
            final CafeSessionProperties cafeSession = paymentEvent.getSession();
            final CloseSessionEvent closeSessionEvent = closeSessionEventsById.get(cafeSession.getId());
            final Date cafeSessionOpenedTime = closeSessionEvent == null ? null : closeSessionEvent.getOpenDate();
            // One inconsistent session aborts the whole request, so no partial list is returned.
            if (cafeSessionOpenedTime == null) {
                throw RestoException.format(
                        "Inconsistent data found: cafe session has no close session event.");
            }

            // None of these three lookups returns null. Items come from the pre-seeded map, and
            // the multimaps return empty collections for unknown keys.
            Collection<ItemSaleEvent> itemSaleEvents = itemSaleEventsByOrderId.get(paymentEvent.getOrderId());
            Collection<OrderPaymentTransaction> paymentTransactions = paymentTransactionsByOrderId
                    .get(paymentEvent.getOrderId());
            Collection<HrsCardTransaction> hrsCardTransactions = hrsCardTransactionByEventId
                    .get(paymentEvent.getOrderId());

            // Siblings are attached only in the second pass and only for events with a group order
            // id. map.get() still yields null when no sibling was found, and createPastOrder skips
            // null.
            final Collection<PastOrder> groupPastOrders =
                    groupPostOrdersByGroupOrderId != null
                    && paymentEvent.getGroupOrder() != null
                    && paymentEvent.getGroupOrder().getOrderId() != null
                            ? groupPostOrdersByGroupOrderId.get(paymentEvent.getGroupOrder().getOrderId())
                            : null;

            result.add(
                    createPastOrder(
                            paymentEvent,
                            itemSaleEvents,
                            paymentTransactions,
                            hrsCardTransactions,
                            orderIdsWithDetailedInvoices,
                            cafeSession.getNumber(),
                            cafeSession.getId(),
                            cafeSessionOpenedTime,
                            groupPastOrders));
        }

        return result;
    }

    /**
     * Copies the payment event's fields into a new PastOrder and converts each item sale, payment
     * transaction and HRS transaction. Group siblings are appended as given.
     */
    private static @NotNull PastOrder createPastOrder(@NotNull OrderPaymentEvent paymentEvent,
                                                      @NotNull Collection<ItemSaleEvent> itemSaleEvents,
                                                      @NotNull Collection<OrderPaymentTransaction> paymentTransactions,
                                                      @NotNull Collection<HrsCardTransaction> hrsTransactions,
                                                      @NotNull Set<Guid> orderIdsWithDetailedInvoices,
                                                      int cafeSessionNumber,
                                                      Guid cafeSessionId,
                                                      @NotNull Date cafeSessionOpenedTime,
                                                      @Nullable Collection<PastOrder> groupPastOrders) {
        final PastOrder result = new PastOrder(paymentEvent.getOrderId());

        // The group and source info converters receive whatever the event holds, which may be
        // null.
        result.setGroupOrder(PastOrderGroupInfo.from(paymentEvent.getGroupOrder()));
        result.setSourceOrder(PastOrderSourceInfo.from(paymentEvent.getSourceOrder()));
        result.setNumber(paymentEvent.getOrderNum());
        result.setOpenTime(paymentEvent.getOpenTime());
        result.setCloseTime(paymentEvent.getCloseTime());
        result.setCashier(paymentEvent.getCashier());
        result.setWaiter(paymentEvent.getWaiter());
        result.setCashRegister(paymentEvent.getCashRegister());
        result.setCafeSessionNumber(cafeSessionNumber);
        result.setCafeSessionId(cafeSessionId);
        result.setCafeSessionOpenTime(cafeSessionOpenedTime);
        result.setFiscalChequeNumbers(paymentEvent.getFiscalChequeNumbers());
        // A missing table number becomes 0. A non-numeric one, such as "5A", also becomes 0 and is
        // logged only at trace level, so no error reaches the caller.
        int tableNumber;
        try {
            tableNumber = paymentEvent.getTableNum() == null ? 0 : Integer.parseInt(paymentEvent.getTableNum());
        } catch (NumberFormatException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("tableNum is not a number: %s of %s", paymentEvent.getTableNum(), paymentEvent), e);
            }
            tableNumber = 0;
        }
        result.setTableNumber(tableNumber);
        result.setRestaurantSection(paymentEvent.getRestaurantSection());
        result.setOrderType(paymentEvent.getOrderType());
        result.setHasVatInvoice(paymentEvent.getVatInvoiceId() != null ||
                orderIdsWithDetailedInvoices.contains(paymentEvent.getOrderId()));
        result.setStorned(paymentEvent.isStorned());
        result.setDeleted(paymentEvent.isOrderDeleted());
        result.setWriteoffReason(paymentEvent.getWriteoffReason());
        result.setPublicExternalData(paymentEvent.getPublicExternalData());
        result.setOriginName(paymentEvent.getOriginName());

        // Items keep the order built earlier: each non-deleted main dish, then its modifiers.
        for (ItemSaleEvent itemSaleEvent : itemSaleEvents) {
            result.addItem(createPastOrderItem(itemSaleEvent));
        }

        for (OrderPaymentTransaction paymentTransaction : paymentTransactions) {
            result.addPayment(createPastOrderPayment(paymentTransaction));
        }

        for (HrsCardTransaction cardTransaction : hrsTransactions) {
            result.addHrsTransaction(createPastOrderHrsTransaction(cardTransaction));
        }

        // Добавляем в заказ заказы той же группы
        if (groupPastOrders != null) {
            // Siblings are appended to the collection returned by getGroupPastOrders rather than
            // set through a setter.
            result.getGroupPastOrders().addAll(groupPastOrders);
        }

        return result;
    }

    /**
     * Copies only the payment type, sum and transaction type. Other fields of the transaction are
     * not carried over.
     */
    private static @NotNull PastOrderPayment createPastOrderPayment(@NotNull OrderPaymentTransaction paymentTransaction) {
        final PastOrderPayment result = new PastOrderPayment();

        result.setPaymentType(paymentTransaction.getPaymentType());
        result.setSum(paymentTransaction.getSum());
        result.setTransactionType(paymentTransaction.getType());

        return result;
    }

    /**
     * Maps one item sale, main dish or modifier, to a past order item.
     */
    private static @NotNull PastOrderItem createPastOrderItem(@NotNull ItemSaleEvent itemSaleEvent) {
        final PastOrderItem result = new PastOrderItem();

        result.setProduct(itemSaleEvent.getDishInfo());
        result.setProductSize(itemSaleEvent.getDishSize());
        result.setAmount(itemSaleEvent.getDishAmount());
        result.setPrice(itemSaleEvent.getDishPrice());
        // The sum is stored together with its discount, and VAT is stored as a percent plus an
        // amount.
        result.setSum(itemSaleEvent.getDishSum(), itemSaleEvent.getDishDiscountSum());
        result.setIsMainDish(itemSaleEvent.getSoldWithDish() == null);
        result.setVat(itemSaleEvent.getNdsPercent(), itemSaleEvent.getNdsSum());

        return result;
    }

    /**
     * Keeps only the guest name, guest HRS identifier and room number from the card transaction.
     */
    private static @NotNull PastOrderHrsTransaction createPastOrderHrsTransaction(@NotNull HrsCardTransaction cardTransaction) {
        return new PastOrderHrsTransaction(cardTransaction.getGuestName(),
                cardTransaction.getGuestHrsIdentifier(), cardTransaction.getRoomNumber());
    }
}
