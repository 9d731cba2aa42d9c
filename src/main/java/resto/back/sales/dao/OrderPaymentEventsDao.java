/*
 * Lists the payment-event lookups: by order, group order, date interval, session, and session plus
 * waiters. LoadedOrderPaymentEvents implements them with in-memory indexes.
 */
package resto.back.sales.dao;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.Guid;
import resto.front.User;
import resto.index.IntervalCriteria;

/**
 * DAO для работы с событиями оплаты заказов.
 */
public interface OrderPaymentEventsDao {

    /**
     * Returns null when no payment exists for the order.
     */
    @Nullable
    OrderPaymentEvent getByOrderId(Guid orderId);

    @NotNull
    Collection<OrderPaymentEvent> getByOrderIds(Collection<Guid> orderIds);

    @NotNull
    Collection<OrderPaymentEvent> getByGroupOrderId(@NotNull Guid groupOrderId);

    @NotNull
    Collection<OrderPaymentEvent> getByGroupOrderIds(@NotNull Collection<Guid> groupOrderIds);

    Collection<OrderPaymentEvent> getByDate(IntervalCriteria<Date> dateCriteria);

    /**
     * The result is keyed by waiter and holds only payments of the given session whose waiter is
     * in waiters.
     */
    @NotNull
    Multimap<User, OrderPaymentEvent> getBySessionAndWaiters(@NotNull CloseSessionEvent closeSessionEvent,
                                                             @NotNull Collection<User> waiters);

    @NotNull
    Collection<OrderPaymentEvent> getBySession(@NotNull CloseSessionEvent closeSessionEvent);

    @NotNull
    Collection<OrderPaymentEvent> getBySessionId(@NotNull Guid sessionId);

    /**
     * Results for each id are appended in turn, so repeated ids give repeated events.
     */
    @NotNull
    Collection<OrderPaymentEvent> getBySessionIds(@NotNull Collection<Guid> sessionIds);
}
