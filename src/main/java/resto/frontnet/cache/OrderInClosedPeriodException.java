/*
 * Exception carrying group order ids and source order ids that fall outside an opened period;
 * loadOrdersFromDb turns them into payment events inside one read-only session. It merges events
 * found by order id, by group order id, and by walking the source-order chain back from each
 * source id, deduplicating by order id and keeping first-found order in a LinkedHashSet.
 */
package resto.frontnet.cache;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.RestoException;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.rpc.NotTransacted;
import resto.utils.log4j.RestoLogger;

/**
 * Thrown when orders are not in an opened period; can load the affected orders from the DB.
 */
class OrderInClosedPeriodException extends RestoException {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    @NotNull
    private final Set<Guid> groupOrderIds;
    @NotNull
    private final Set<Guid> sourceOrderIds;

    OrderInClosedPeriodException(@NotNull Set<Guid> groupOrderIds, @NotNull Set<Guid> sourceOrderIds) {
        super(Err.RMS_54628, null, "Orders not in opened period. groupOrderIds: %s, sourceOrderIds: %s", groupOrderIds, sourceOrderIds);
        this.groupOrderIds = groupOrderIds;
        this.sourceOrderIds = sourceOrderIds;
    }

    /**
     * Load orders from DB.
     *
     * @return a set of loaded orders based on the 'groupOrderIds' and the source order chains of 'sourceOrderIds'.
     */
    @NotTransacted
    @NotNull
    Set<OrderPaymentEvent> loadOrdersFromDb() {
        return HibernateSession.execReadonly(() -> {
            OrderPaymentEventsDao orderPaymentEventsDao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
            // Events whose own order id is in groupOrderIds go first; their ids seed guids so
            // later lookups never add the same order twice.
            Set<OrderPaymentEvent> orders = new LinkedHashSet<>(orderPaymentEventsDao.getByOrderIds(groupOrderIds));
            Set<Guid> guids = orders.stream().map(OrderPaymentEvent::getOrderId).collect(Collectors.toSet());
            // Events belonging to those groups are added only if their order id was not already
            // loaded.
            for (OrderPaymentEvent event : orderPaymentEventsDao.getByGroupOrderIds(groupOrderIds)) {
                if (guids.add(event.getOrderId())) {
                    orders.add(event);
                }
            }
            for (Guid guid : sourceOrderIds) {
                // themselfGuids is new for each chain and stops a loop that revisits an order (A
                // to B to A ends after B), while guids is shared, so an already loaded order is
                // skipped but the walk still follows its source.
                Set<Guid> themselfGuids = new HashSet<>();
                OrderPaymentEvent paymentEvent = orderPaymentEventsDao.getByOrderId(guid);
                while (paymentEvent != null && themselfGuids.add(paymentEvent.getOrderId())) {
                    if (guids.add(paymentEvent.getOrderId())) {
                        orders.add(paymentEvent);
                    }
                    // The walk ends when an event has no source order or the source has no id; a
                    // null from getByOrderId also ends it at the while check.
                    if (paymentEvent.getSourceOrder() != null && paymentEvent.getSourceOrder().getOrderId() != null) {
                        paymentEvent = orderPaymentEventsDao.getByOrderId(paymentEvent.getSourceOrder().getOrderId());
                    } else {
                        break;
                    }
                }
            }
            LOG.info.format("Orders loaded from DB: %s", orders);

            return orders;
        });
    }
}
