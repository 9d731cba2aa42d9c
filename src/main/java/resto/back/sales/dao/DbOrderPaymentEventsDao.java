/*
 * Runs database lookups of order payment events by order, group order, date, session and waiter.
 * Each lookup is one TypedCriteria query built from the event's property constants. Lookups that
 * take a collection of ids pass it to PropertyUtil.split1 together with a lambda, and the lambda
 * queries one part of the ids with an IN clause. The waiter lookup also groups its results into a
 * Guava multimap. Both session lookups share one query path.
 */
package resto.back.sales.dao;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.index.IntervalCriteria;

/**
 * Dao реализация {@link OrderPaymentEventsDao}.
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class DbOrderPaymentEventsDao implements OrderPaymentEventsDao {
    @Override
    public OrderPaymentEvent getByOrderId(Guid orderId) {
        // uniqueResult treats an order as having at most one payment event, while the group-order
        // lookups below return a collection.
        return TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(OrderPaymentEvent.ORDER_ID.isEqualTo(orderId))
                .uniqueResult();
    }

    @NotNull
    @Override
    public Collection<OrderPaymentEvent> getByOrderIds(Collection<Guid> orderIds) {
        // Runs an IN query on ORDER_ID for each part of the ids and returns split1's merged list
        // as is, without removing duplicates.
        return PropertyUtil.<OrderPaymentEvent>split1(
                orderIds,
                orderIdsPart -> TypedCriteria.forClass(OrderPaymentEvent.class)
                        .add(OrderPaymentEvent.ORDER_ID.isIn(orderIdsPart))
                        .list());
    }

    @NotNull
    @Override
    public Collection<OrderPaymentEvent> getByGroupOrderId(@NotNull Guid groupOrderId) {
        // Several payment events can share one group order id, so this lookup returns a list.
        return TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(OrderPaymentEvent.GROUP_ORDER_ID.isEqualTo(groupOrderId))
                .list();
    }

    @NotNull
    @Override
    public Collection<OrderPaymentEvent> getByGroupOrderIds(@NotNull Collection<Guid> groupOrderIds) {
        return PropertyUtil.<OrderPaymentEvent>split1(
                groupOrderIds,
                groupOrderIdsPart -> TypedCriteria.forClass(OrderPaymentEvent.class)
                        .add(OrderPaymentEvent.GROUP_ORDER_ID.isIn(groupOrderIdsPart))
                        .list());
    }

    @Override
    public Collection<OrderPaymentEvent> getByDate(IntervalCriteria<Date> dateCriteria) {
        return TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(OrderPaymentEvent.DATE.satisfies(dateCriteria))
                .list();
    }

    @NotNull
    @Override
    public Multimap<User, OrderPaymentEvent> getBySessionAndWaiters(@NotNull final CloseSessionEvent closeSessionEvent, @NotNull Collection<User> waiters) {
        // This overload of split1 also receives the event's waiter accessor. Each part of the
        // waiters is queried together with the session id taken from the close event, so only that
        // session's payments for those waiters are returned.
        List<OrderPaymentEvent> filteredOrders = PropertyUtil.split1(
                waiters,
                OrderPaymentEvent::getWaiter,
                waitersPart -> TypedCriteria.forClass(OrderPaymentEvent.class)
                        .add(OrderPaymentEvent.SESSION_ID.isEqualTo(closeSessionEvent.getSessionId()))
                        .add(OrderPaymentEvent.WAITER.isIn(waitersPart))
                        .list()
        );

        // Multimaps.index builds an immutable multimap keyed by ORDER_WAITER_FUNCTION and keeps
        // the query order within each key. A waiter with no payment in the session gets no key at
        // all.
        return Multimaps.index(filteredOrders, OrderPaymentEvent.ORDER_WAITER_FUNCTION);
    }

    @NotNull
    @Override
    public Collection<OrderPaymentEvent> getBySession(@NotNull CloseSessionEvent closeSessionEvent) {
        // Goes through getBySessionId, so lookups by close event and by session id always run the
        // same query.
        return getBySessionId(closeSessionEvent.getSessionId());
    }

    @NotNull
    @Override
    public Collection<OrderPaymentEvent> getBySessionId(@NotNull Guid sessionId) {
        return TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(OrderPaymentEvent.SESSION_ID.isEqualTo(sessionId))
                .list();
    }

    @NotNull
    @Override
    public Collection<OrderPaymentEvent> getBySessionIds(@NotNull Collection<Guid> sessionIds) {
        return PropertyUtil.<OrderPaymentEvent>split1(
                sessionIds,
                sessionIdsPart -> TypedCriteria.forClass(OrderPaymentEvent.class)
                        .add(OrderPaymentEvent.SESSION_ID.isIn(sessionIdsPart))
                        .list());
    }
}
