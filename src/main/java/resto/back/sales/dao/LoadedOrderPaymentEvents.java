/*
 * Answers payment-event queries from three in-memory indexed views keyed by order id, session id
 * and group-order id, all ranged by event date. The constructor registers each view with the
 * supplied entity manager. The single-key and multi-key getters read one view directly. Date
 * queries use the order-id view. Session-based queries go through getBySessionId, and
 * getBySessionAndWaiters then filters the events by waiter and groups them.
 */
package resto.back.sales.dao;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.front.User;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;

@ServiceContext(RestoContexts.AEM)
public class LoadedOrderPaymentEvents implements OrderPaymentEventsDao {
    /**
     * Unlike the other two views, this one passes an extra true argument. Its getUniqueElement
     * lookup backs getByOrderId.
     */
    private final DefaultIndexedView<OrderPaymentEvent, Guid, Date, Guid> indexByOrderId =
            DefaultIndexedView.createIndexedView("OrderPaymentEvent_orderId",
                    new Function<RestoEvent, Guid>() {
                        @Override
                        public Guid apply(@Nullable RestoEvent input) {
                            return ((OrderPaymentEvent) input).getOrderId();
                        }
                    },
                    RestoEvent.FUNCTION_DATE,
                    IndexHashingStrategy.EQUALITY_NOTNULL, true);

    private final DefaultIndexedView<OrderPaymentEvent, Guid, Date, Guid> indexBySessionId =
            DefaultIndexedView.createIndexedView("OrderPaymentEvent_session",
                    new Function<RestoEvent, Guid>() {
                        @Override
                        public Guid apply(@Nullable RestoEvent input) {
                            return ((OrderPaymentEvent) input).getSessionId();
                        }
                    },
                    RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);
    /**
     * Индекс по id заказа из groupOrder события оплаты.
     */
    private final DefaultIndexedView<OrderPaymentEvent, Guid, Date, Guid> indexByGroupOrderId =
            DefaultIndexedView.createIndexedView("OrderPaymentEvent_groupOrderId",
                    new Function<RestoEvent, Guid>() {
                        @Override
                        public Guid apply(@Nullable RestoEvent input) {
                            OrderPaymentEvent ope = (OrderPaymentEvent) input;
                            // Events without a group order, or a null input, get a null key.
                            return ope != null && ope.getGroupOrder() != null ? ope.getGroupOrder().getOrderId() : null;
                        }
                    },
                    RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

    /**
     * The views are field-initialized, so they already exist when they are registered here.
     */
    public LoadedOrderPaymentEvents(AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(OrderPaymentEvent.class, indexByOrderId);
        entityManager.addIndexedView(OrderPaymentEvent.class, indexBySessionId);
        entityManager.addIndexedView(OrderPaymentEvent.class, indexByGroupOrderId);
    }

    @Override
    @Nullable
    public OrderPaymentEvent getByOrderId(Guid orderId) {
        // Returns null through the @Nullable contract when no payment is indexed under the order
        // id.
        return indexByOrderId.getUniqueElement(orderId);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getByOrderIds(Collection<Guid> orderIds) {
        return indexByOrderId.getAll(orderIds);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getByGroupOrderId(@NotNull Guid groupOrderId) {
        return indexByGroupOrderId.getAll(groupOrderId);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getByGroupOrderIds(@NotNull Collection<Guid> groupOrderIds) {
        return indexByGroupOrderId.getAll(groupOrderIds);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getByDate(IntervalCriteria<Date> dateCriteria) {
        // searchRangeUnion gathers the date-range matches across every order-id key, so one view
        // covers all payments in the interval.
        return indexByOrderId.searchRangeUnion(dateCriteria);
    }

    @Override
    @NotNull
    public Multimap<User, OrderPaymentEvent> getBySessionAndWaiters(@NotNull CloseSessionEvent closeSessionEvent,
            @NotNull final Collection<User> waiters) {
        Iterable<OrderPaymentEvent> orderPaymentEvents = getBySession(closeSessionEvent);
        // waiters.contains runs once per event, so a List of waiters costs a linear scan for each
        // event.
        Iterable<OrderPaymentEvent> filteredOrderPaymentEvents = Iterables.filter(orderPaymentEvents, new Predicate<OrderPaymentEvent>() {
            @Override
            public boolean apply(OrderPaymentEvent order) {
                return waiters.contains(order.getWaiter());
            }
        });
        // Multimaps.index builds an immutable multimap and rejects null keys. The grouping key
        // comes from ORDER_WAITER_FUNCTION, not from the getWaiter call used by the filter. For
        // example, waiters {A} and events e1(A), e2(B), e3(A) give {A: [e1, e3]}.
        return Multimaps.index(filteredOrderPaymentEvents, OrderPaymentEvent.ORDER_WAITER_FUNCTION);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getBySession(@NotNull CloseSessionEvent closeSessionEvent) {
        return getBySessionId(closeSessionEvent.getSessionId());
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getBySessionId(@NotNull Guid sessionId) {
        return indexBySessionId.getAll(sessionId);
    }

    @Override
    @NotNull
    public Collection<OrderPaymentEvent> getBySessionIds(@NotNull Collection<Guid> sessionIds) {
        // Results go into a list, so a repeated id adds its events twice. For example, [s1, s1]
        // returns every event of s1 two times.
        List<OrderPaymentEvent> events = Lists.newArrayList();
        for (Guid sessionId : sessionIds) {
            events.addAll(getBySessionId(sessionId));
        }

        return events;
    }
}
