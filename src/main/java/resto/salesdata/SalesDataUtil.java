/*
 * Assembles per-session sales data from stored events: for a set of closed sessions it loads
 * orders, item sales, their discounts and non-tip payment transactions, groups them by session and
 * order, and builds CafeSessionSalesData objects with recomputed totals. selectSalesBySessions is
 * the entry point: it checks the ids through selectSessionEvents and builds the data through
 * selectSalesData. In planned mode it then edits the built objects: it drops orders with a payment
 * type that does not print a cheque, replaces item amounts by plan amounts, adjusts the single
 * cash payment and resets session cash movements. Errors are raised as DisplayableException with
 * server error keys.
 */
package resto.salesdata;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ClosedSessionStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.front.payment.PaymentType;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.UsesDB;
import resto.web.EventsService;

public class SalesDataUtil {

    public static List<CafeSessionSalesData> selectSalesBySessions(Collection<Guid> sessionIds, boolean planned) {
        // An empty id collection is rejected before any query runs.
        if (sessionIds.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.SalesData_not_found_by_criteria);
        }
        Collection<PaymentType> paymentTypes = null;
        // In planned mode only payment types with isPrintCheque set are allowed; if there are
        // none, the call fails before any sales are loaded.
        if (planned) {
            paymentTypes = findPrintablePaymentTypes();
            if (paymentTypes.isEmpty()) {
                throw DisplayableException.error(RestoServerErrors.SalesData_export_not_possible_no_fiscal_payment_type_found);
            }
        }

        // allowOpen is false, so a session without a close date fails the whole call.
        Collection<CloseSessionEvent> closeSessionEvents = new ArrayList<>(selectSessionEvents(sessionIds, false));
        List<CafeSessionSalesData>  salesDataList = selectSalesData(closeSessionEvents);
        if (planned) {
            for (CafeSessionSalesData sessionSalesData : salesDataList) {
                boolean sessionChanged = false;
                Iterator<OrderSalesData> it = sessionSalesData.getOrders().iterator();
                while (it.hasNext()) {
                    OrderSalesData orderSalesData = it.next();
                    {
                        boolean skipOrder = false;
                        // One payment of a type outside the printable list removes the whole
                        // order; an order with no payments is kept.
                        for (OrderPaymentTransaction tr : orderSalesData.getPayments()) {
                            if (!paymentTypes.contains(tr.getPaymentType())) {
                                skipOrder = true;
                                break;
                            }
                        }
                        if (skipOrder) {
                            it.remove();
                            sessionChanged = true;
                            continue;
                        }
                    }
                    {
                        boolean orderChanged = false;
                        // A single item with a modified plan amount makes the whole order
                        // recomputed, including items whose plan amount was not changed.
                        for (ItemSaleEvent itemSaleEvent: orderSalesData.getItems()) {
                            if (itemSaleEvent.isPlanAmountModified()) {
                                orderChanged = true;
                                break;
                            }
                        }
                        if (orderChanged) {
                            sessionChanged = true;
                            BigDecimal orderSum = BigDecimal.ZERO;
                            for (ItemSaleEvent itemSaleEvent: orderSalesData.getItems()) {
                                // Each item loses its increase, takes its dish plan amount as its
                                // dish amount and recomputes its sums; orderSum adds up the
                                // resulting discounted sums. For items ending at 300 and 150,
                                // orderSum is 450.
                                itemSaleEvent.setIncrease(BigDecimal.ZERO);
                                BigDecimal dishPlanAmount = itemSaleEvent.getDishPlanAmount();
                                itemSaleEvent.setDishAmount(dishPlanAmount);
                                itemSaleEvent.recomputeSums();
                                orderSum = orderSum.add(itemSaleEvent.getDishDiscountSum());
                            }
                            List<OrderPaymentTransaction> payments = orderSalesData.getPayments();
                            if (!payments.isEmpty()) {
                                // Any payment list other than exactly one CASH transaction aborts
                                // the whole call, reporting the order number.
                                if (payments.size() > 1 || payments.get(0).getType() != TransactionType.CASH) {
                                    // Плановое количество применимо только к заказу с единственной оплатой наличными.
                                    throw DisplayableException.error(RestoServerErrors.SalesData_unable_to_apply_plan_amount,
                                            orderSalesData.getPaymentEvent().getOrderNum());
                                }
                                // With no payments at all there is no payment sum to update.
                                OrderPaymentTransaction paymentTransaction = payments.get(0);
                                // The single cash payment is set to the recomputed order total,
                                // for example 450 in the case above.
                                paymentTransaction.setSum(orderSum);
                            }
                            // Clears the order-level increase before the order totals are
                            // recomputed from the edited items and payments.
                            orderSalesData.getPaymentEvent().setIncrease(null);
                            orderSalesData.recomputeAggregatedSums();
                        }
                    }
                }

                // The UNACCEPTED status set below applies to every session in planned mode,
                // whether or not any of its orders changed.
                CloseSessionEvent event = sessionSalesData.getSessionEvent();
                if (sessionChanged) {
                    // Recomputed before salesCash is read below, so payIncome reflects the edited
                    // and removed orders.
                    sessionSalesData.recomputeAggregatedSums();
                    // Зануляем данные по изъятиям\внесениям
                    event.setPayIn(BigDecimal.ZERO);
                    event.setPayOut(BigDecimal.ZERO);
                    // payIncome becomes the negated sales cash, so 1200 gives -1200, while cash
                    // diff and cash remain are zeroed.
                    event.setPayIncome(event.getSalesCash().negate());
                    event.setCashDiff(BigDecimal.ZERO);
                    event.setCashRemain(BigDecimal.ZERO);
                }
                // Помечаем смену как непринятую
                event.setSessionStatus(ClosedSessionStatus.UNACCEPTED);
            }
        }
        // Without planned mode the data from selectSalesData is returned unchanged.
        return salesDataList;
    }

    /**
     * Loads all payment types and keeps those with isPrintCheque set; the result may be empty.
     */
    private static Collection<PaymentType> findPrintablePaymentTypes() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getAll(PaymentType.class)
                .stream()
                .filter(PaymentType::isPrintCheque)
                .collect(Collectors.toList());
    }

    /** Метод выборки агрегированных данных продаж на контрольных лентах и операций по оплате на список сессий */
    public static List<CafeSessionSalesData> selectSalesData(Collection<CloseSessionEvent> sessions) {
        // Fails on an empty session list; session ids are collected into a set, so each id is
        // queried once.
        if (sessions.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.SalesData_session_list_is_empty);
        }
        Set<Guid> sessionIds = sessions.stream()
                .map(CloseSessionEvent::getSessionId)
                .collect(Collectors.toSet());

        // Each of the four queries runs through PropertyUtil.split1 over the session id set, with
        // a query per part and the results combined; orders come from notDeletedOrdersCriteria.
        List<OrderPaymentEvent> orderPaymentEvents = PropertyUtil.split1(sessionIds, part -> EventsService.notDeletedOrdersCriteria(part).list());

        // Transactions of type TIPS are excluded, so tips never reach the order payment lists.
        List<OrderPaymentTransaction> orderPaymentTransactions = PropertyUtil.split1(sessionIds,
                part -> TypedCriteria.forClass(OrderPaymentTransaction.class)
                        .add(OrderPaymentTransaction.SESSION_ID.isIn(part))
                        .add(OrderPaymentTransaction.TYPE.isNotIn(TransactionType.TIPS))
                        .list());

        // Items that are not deleted, or deleted with a write-off, are loaded.
        List<ItemSaleEvent> itemSaleEvents = PropertyUtil.split1(sessionIds,
                part -> TypedCriteria.forClass(ItemSaleEvent.class)
                        .add(ItemSaleEvent.SESSION_ID.isIn(part))
                        .add(ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF)
                        .list());

        // Discounts are selected through a subquery over the ids of that same item set, so they
        // match only the loaded items.
        List<ItemSaleEventDiscount> itemSaleEventDiscounts = PropertyUtil.split1(sessionIds, part -> {
            DetachedCriteria iseIdCriteria = DetachedCriteria.forClass(ItemSaleEvent.class)
                    .setProjection(Entity.ID.value())
                    .add(ItemSaleEvent.SESSION_ID.isIn(part))
                    .add(ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF);
            return TypedCriteria.forClass(ItemSaleEventDiscount.class)
                    .add(ItemSaleEventDiscount.ISE.isIn(iseIdCriteria))
                    .list();
        });

        Multimap<LocalDate, CloseSessionEvent> dayToSessions = HashMultimap.create();
        Map<Guid, CloseSessionEvent> sessionIdToEvent = new HashMap<>();
        for (CloseSessionEvent event : sessions) {
            dayToSessions.put(event.getDay(), event);
            sessionIdToEvent.put(event.getSessionId(), event);
        }
        // Orders are indexed by order id and grouped under their session's event object; items and
        // transactions are later attached through the order id.
        Multimap<CloseSessionEvent, OrderPaymentEvent> sessionToOrders = HashMultimap.create();
        Map<Guid, OrderPaymentEvent> orderIdToEvent = new HashMap<>();
        for (OrderPaymentEvent event : orderPaymentEvents) {
            orderIdToEvent.put(event.getOrderId(), event);
            CloseSessionEvent session = sessionIdToEvent.get(event.getSessionId());
            sessionToOrders.put(session, event);
        }
        Multimap<OrderPaymentEvent, ItemSaleEvent> orderToItems = HashMultimap.create();
        // An item whose order id is not among the loaded orders gets a null key, and null is never
        // looked up later, so such items are left out; the same holds for transactions below.
        for (ItemSaleEvent event : itemSaleEvents) {
            OrderPaymentEvent order = orderIdToEvent.get(event.getOrderId());
            orderToItems.put(order, event);
        }
        // Multimaps.index returns an empty collection for item ids without discounts.
        Multimap<Guid, ItemSaleEventDiscount> itemIdToDiscounts = Multimaps.index(itemSaleEventDiscounts, ItemSaleEventDiscount::getItemSaleEventId);
        Multimap<OrderPaymentEvent, OrderPaymentTransaction> orderToTransactions = HashMultimap.create();
        for (OrderPaymentTransaction event : orderPaymentTransactions) {
            OrderPaymentEvent order = orderIdToEvent.get(event.getOrderId());
            orderToTransactions.put(order, event);
        }
        List<CafeSessionSalesData> sessionSalesDatas = Lists.newArrayList();
        // Sessions keep the order they were given in; orders within a session follow HashMultimap
        // iteration order, not date or number.
        for (CloseSessionEvent sessionEvent : sessions) {
            ArrayList<OrderSalesData> ordersData = new ArrayList<>();
            for (OrderPaymentEvent event : sessionToOrders.get(sessionEvent)) {
                ArrayList<ItemSaleEvent> items = new ArrayList<>(orderToItems.get(event));
                ArrayList<OrderPaymentTransaction> payments = new ArrayList<>(orderToTransactions.get(event));
                // Discounts are collected per order by looking up each of its item ids.
                List<ItemSaleEventDiscount> discounts = items.stream()
                        .map(Entity::getId)
                        .flatMap(id -> itemIdToDiscounts.get(id).stream())
                        .collect(Collectors.toList());
                ordersData.add(new OrderSalesData(event, items, discounts, payments));
            }
            CafeSessionSalesData cafeSessionSalesData = new CafeSessionSalesData(sessionEvent, ordersData);
            // Session totals are computed here; selectSalesBySessions recomputes them only for
            // sessions it edits.
            cafeSessionSalesData.recomputeAggregatedSums();
            sessionSalesDatas.add(cafeSessionSalesData);
        }

        return sessionSalesDatas;
    }

    /**
     * Loads the close events for the ids and fails if any id has none; with allowOpen false it
     * also fails if any session has no close date.
     */
    @UsesDB
    public static List<CloseSessionEvent> selectSessionEvents(Collection<Guid> sessionIds, boolean allowOpen) {
        List<CloseSessionEvent> closeSessionEvents = new ArrayList<>(RestoServiceLocator.get(CloseSessionEventsDao.class)
                .getBySessionIds(sessionIds));
        // Only the counts are compared: when fewer events come back than ids, the missing ids are
        // those left after removing each found session id, in input order. For ids A, B and C with
        // events for A and C, the error lists B.
        if (closeSessionEvents.size() < sessionIds.size()) {
            LinkedHashSet<Guid> missedGuids = new LinkedHashSet<>(sessionIds);
            for (CloseSessionEvent event : closeSessionEvents) {
                missedGuids.remove(event.getSessionId());
            }
            throw DisplayableException.error(RestoServerErrors.SalesData_sessions_not_found_by_id, missedGuids);
        }
        if (!allowOpen) {
            for (CloseSessionEvent event : closeSessionEvents) {
                if (event.getCloseDate() == null) {
                    throw DisplayableException.error(RestoServerErrors.SalesData_operation_is_not_applicable_for_opened_session);
                }
            }
        }
        return closeSessionEvents;
    }


}
