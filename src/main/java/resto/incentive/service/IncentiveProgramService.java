/*
 * Loads the per-session data that incentive programs are computed from and manages incentive
 * payment transactions. collectData builds one SessionData per closed session, holding that
 * session's order payment events, item sale events and the deliveries of those orders. It returns
 * them keyed by close event in input order, using either a database path or an entity-manager
 * path. The finder methods return filtered views over not-deleted program copies. Both
 * cleanupPayments overloads delete a session's incentive and tariff-percent transactions, one
 * optionally restricted to given users.
 */
package resto.incentive.service;

import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.ItemSaleEventsDao;
import resto.back.sales.dao.LoadedOrderPaymentEvents;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.incentive.IncentiveProgram;

public class IncentiveProgramService {
    //Признак выплат: типы выплат включают инцентив или тарифный процент
    public static final EnumSet<TransactionType> INCENTIVE_TRANSACTION_TYPES =
            EnumSet.of(TransactionType.INCENTIVE_PAYMENT, TransactionType.TARIFF_PERCENT);
    /**
     * Used by findPaymentsWithCompatibility, so both cleanup overloads only ever delete
     * transactions of these two types.
     */
    public static final Predicate<CafeSessionTransaction> PREDICATE_INCENTIVE_PAYMENT =
            transaction -> INCENTIVE_TRANSACTION_TYPES.contains(transaction.getType());

    private final EntityManager em;
    private final RestoExecutor restoExecutor;
    private final TransactionsDao transactionsDao;

    public IncentiveProgramService(
            EntityManager entityManager,
            RestoExecutor restoExecutor,
            TransactionsDao transactionsDao) {
        this.em = entityManager;
        this.restoExecutor = restoExecutor;
        this.transactionsDao = transactionsDao;
    }

    /**
     * With no programs it returns an empty immutable map before the context assertion or any
     * loading. An empty closeEvents list with programs yields an empty map. dataFromDb picks the
     * loading path.
     */
    public Map<CloseSessionEvent, SessionData> collectData(
            List<CloseSessionEvent> closeEvents,
            Collection<IncentiveProgram> programs,
            boolean dataFromDb) {

        if (programs.isEmpty()) {
            return Collections.emptyMap();
        }
        // Insertion order follows closeEvents; if two events are equal as map keys, the later one
        // replaces the earlier entry.
        LinkedHashMap<CloseSessionEvent, SessionData> result =
                new LinkedHashMap<>();
        restoExecutor.assertNotInsideContext();
        Collection<Guid> sessionIds =
                closeEvents.stream().map(CloseSessionEvent::getSessionId).collect(Collectors.toList());

        if (dataFromDb) {
            collectDataDb(closeEvents, result, sessionIds);
        } else {
            collectDataEm(closeEvents, result, sessionIds);
        }
        return result;
    }

    /**
     * Deliveries for all sessions are read once in a read-only Hibernate session and indexed by
     * order id. Order payments and not-yet-processed item sales are then fetched per session
     * inside one entity-manager transaction. Unlike collectDataDb, this path filters item sales
     * through getNotProcessedBySessionId.
     */
    private void collectDataEm(List<CloseSessionEvent> closeEvents, LinkedHashMap<CloseSessionEvent, SessionData> result, Collection<Guid> sessionIds) {
        DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);
        Collection<Delivery> allDeliveries = HibernateSession.execReadonly(() -> {
            return deliveryDao.getBySessionIds(sessionIds);
        });
        // Guava's index builds an immutable multimap that rejects null keys. A missing order id
        // returns an empty collection, so orders without deliveries add nothing. For example,
        // order A with 2 deliveries and order B with none give 2 session deliveries.
        Multimap<Guid, Delivery> deliveryOrderIdMap = Multimaps.index(allDeliveries, Delivery.FUNCTION_ORDER_ID);
        em.runTransacted(() -> {
            LoadedOrderPaymentEvents opeDao = RestoServiceLocator.get(LoadedOrderPaymentEvents.class);
            ItemSaleEventsDao iseDao = RestoServiceLocator.get(ItemSaleEventsDao.class);
            for (CloseSessionEvent closeEvent : closeEvents) {
                Guid sessionId = closeEvent.getSessionId();
                // Copying into new ArrayLists gives each SessionData its own modifiable
                // collections, independent of what the DAO returned.
                Collection<OrderPaymentEvent> sessionOrders =
                        new ArrayList<>(opeDao.getBySessionId(sessionId));
                Collection<ItemSaleEvent> dishes =
                        new ArrayList<>(iseDao.getNotProcessedBySessionId(sessionId));
                // The order count is only an initial capacity; a session can end up with more or
                // fewer deliveries.
                Collection<Delivery> sessionDeliveries = new ArrayList<>(sessionOrders.size());
                for (OrderPaymentEvent order : sessionOrders) {
                    Collection<Delivery> deliveries = deliveryOrderIdMap.get(order.getOrderId());
                    sessionDeliveries.addAll(deliveries);
                }
                SessionData sessionData =
                        new SessionData(closeEvent, sessionOrders, dishes, sessionDeliveries);
                result.put(closeEvent, sessionData);
            }
        });
    }

    /**
     * All three queries run inside one Hibernate session. Their results are passed out through
     * AtomicReferences because a lambda cannot assign local variables. Grouping by session then
     * happens in memory after the session ends.
     */
    private void collectDataDb(List<CloseSessionEvent> closeEvents, Map<CloseSessionEvent, SessionData> result, Collection<Guid> sessionIds) {
        AtomicReference<Collection<OrderPaymentEvent>> sessionOrdersRef =
                new AtomicReference<>();
        AtomicReference<Collection<ItemSaleEvent>> dishesRef = new AtomicReference<>();
        AtomicReference<Collection<Delivery>> deliveriesRef = new AtomicReference<>();

        HibernateSession.exec(() -> {
            // split1 supplies the session ids in parts, and an IN-restricted criteria query is
            // built for each part it passes in.
            sessionOrdersRef.set(PropertyUtil.split1(sessionIds, (PropertyValues sessionIdsPart) -> TypedCriteria.forClass(OrderPaymentEvent.class).add(OrderPaymentEvent.SESSION_ID.isIn(sessionIdsPart)).list()));

            dishesRef.set(PropertyUtil.split1(sessionIds, (PropertyValues sessionIdsPart) -> TypedCriteria.forClass(ItemSaleEvent.class).add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart)).list()));

            deliveriesRef.set(RestoServiceLocator.get(DeliveryDao.class).getBySessionIds(sessionIds));
        });
        final Collection<OrderPaymentEvent> allOrders = sessionOrdersRef.get();
        final Collection<ItemSaleEvent> allDishes = dishesRef.get();
        final Collection<Delivery> allDeliveries = deliveriesRef.get();

        // Each index is immutable and throws on a null key, such as an order with no session id. A
        // session with no rows gets empty collections rather than a missing entry.
        Multimap<Guid, Delivery> deliveryOrderIdMap = Multimaps.index(allDeliveries, Delivery.FUNCTION_ORDER_ID);
        Multimap<Guid, OrderPaymentEvent> sessionOrderMap = Multimaps.index(allOrders, OrderPaymentEvent::getSessionId);
        Multimap<Guid, ItemSaleEvent> sessionDishMap = Multimaps.index(allDishes, ItemSaleEvent::getSessionId);
        for (CloseSessionEvent sessionEvent : closeEvents) {
            Guid sessionId = sessionEvent.getSessionId();
            Collection<OrderPaymentEvent> sessionOrders = new ArrayList<>(sessionOrderMap.get(sessionId));
            Collection<ItemSaleEvent> sessionDishes = new ArrayList<>(sessionDishMap.get(sessionId));
            List<Delivery> sessionDeliveries = new ArrayList<>(sessionOrders.size());
            for (OrderPaymentEvent order : sessionOrders) {
                Collection<Delivery> deliveries = deliveryOrderIdMap.get(order.getOrderId());
                sessionDeliveries.addAll(deliveries);
            }
            SessionData sessionData =
                    new SessionData(sessionEvent, sessionOrders, sessionDishes, sessionDeliveries);
            result.put(sessionEvent, sessionData);
        }
    }

    /**
     * Narrows the active programs to those needing stored revenue; the result is a lazy filtered
     * view, re-evaluated on each iteration.
     */
    public Collection<IncentiveProgram> findCalculableRevenuePrograms() {
        return Collections2.filter(
                findCalculablePrograms(), IncentiveProgram.PREDICATE_NEED_STORE_REVENUE);
    }

    /**
     * Filters a copy of the not-deleted programs, so callers cannot change the entity manager's
     * own collection through the returned view.
     */
    public Collection<IncentiveProgram> findCalculablePrograms() {
        final Collection<IncentiveProgram> programs =
                em.getAllNotDeletedCopy(IncentiveProgram.class);
        return Collections2.filter(programs, IncentiveProgram.PREDICATE_ACTIVE);
    }

    /**
     * Unlike findCalculablePrograms, this does not check whether the program is active.
     */
    public Collection<IncentiveProgram> findInformationalPrograms() {
        final Collection<IncentiveProgram> programs =
                em.getAllNotDeletedCopy(IncentiveProgram.class);
        return Collections2.filter(programs, IncentiveProgram::isInformational);
    }

    /**
     * Deletes every incentive or tariff-percent transaction of the given sessions, whatever
     * counterparty it belongs to.
     */
    public void cleanupPayments(Collection<CloseSessionEvent> closeEvents) {
        Set<CafeSessionTransaction> transactionsToDelete = findPaymentsWithCompatibility(closeEvents);
        transactionsDao.deleteAll(transactionsToDelete);
    }

    /**
     * Loads all payments for the programs, then keeps only those whose session id matches a close
     * event. Matching uses a HashSet of ids, so the check costs the same for any number of
     * sessions.
     */
    public Collection<IncentivePayment> findProgramPayments(
            Collection<CloseSessionEvent> closeEvents,
            Collection<IncentiveProgram> programs) {
        LoadedIncentiveData loadedIncentiveData =
                RestoServiceLocator.get(LoadedIncentiveData.class);
        Collection<IncentivePayment> programPayments =
                loadedIncentiveData.findProgramPayments(programs);
        // The result is a HashSet, so duplicates by equals collapse and order is lost. When
        // nothing is loaded, an immutable empty list is returned instead.
        if (!programPayments.isEmpty()) {
            Set<IncentivePayment> foundPayments = new HashSet<>(); 
            Set<Guid> sessionIds =
                    closeEvents.stream().map(CloseSessionEvent::getSessionId).collect(Collectors.toSet());
            for (IncentivePayment payment : programPayments) {
                if (sessionIds.contains(payment.getSessionId())) {
                    foundPayments.add(payment);
                }
            }
            return foundPayments;
        }
        return Collections.emptyList();
    }

    /**
     * Fetches all transactions of the given sessions, then keeps only incentive types; collecting
     * to a set drops equal duplicates.
     */
    private Set<CafeSessionTransaction> findPaymentsWithCompatibility(
            Collection<CloseSessionEvent> sessions) {
        return transactionsDao.getBySessionIds(sessions.stream()
                        .map(CloseSessionEvent::getSessionId)
                        .collect(Collectors.toList())).stream()
                .filter(PREDICATE_INCENTIVE_PAYMENT)
                .collect(Collectors.toSet());
    }

    /**
     * A null users collection means no user filter, so this behaves like the single-argument
     * overload. An empty collection deletes nothing, because no counterparty can match. Matching
     * uses each transaction's "from" counterparty.
     */
    public void cleanupPayments(Collection<CloseSessionEvent> closeEvents, @Nullable Collection<User> users) {
        Set<CafeSessionTransaction> transactionsToDelete = findPaymentsWithCompatibility(closeEvents);
        if(users != null){
            transactionsToDelete = transactionsToDelete.stream()
                    .filter(t->users.contains(AccountingTransaction.FUNCTION_COUNTERAGENT_FROM.apply(t)))
                    .collect(Collectors.toSet());
        }
        transactionsDao.deleteAll(transactionsToDelete);
    }


}
