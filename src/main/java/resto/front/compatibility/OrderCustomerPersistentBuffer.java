/*
 * Keeps, in one persisted singleton, the customers of orders that have no OrderPaymentEvent yet,
 * and moves them onto the event once it exists. getInstance loads or creates that singleton.
 * saveOrderCustomer either adds a customer straight to an existing event or parks an
 * orderId-to-customerId pair in the map. restoreOrderCustomer later takes the parked pair out and
 * adds the customer to the event. Each map change in this class is wrapped in updating(),
 * setModified and update().
 */
package resto.front.compatibility;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityCachingPolicy;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Transactional;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.customer.Customer;
import resto.front.customer.WithCustomer;
import resto.utils.log4j.RestoLogger;

/**
 * Буфер клиентов заказов, для которых ещё нет OrderPaymentEvent: клиенты сохраняются здесь
 * и восстанавливаются в OrderPaymentEvent после его создания.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "ALL")
public class OrderCustomerPersistentBuffer extends PersistedEntity {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Map<OrderId, CustomerId>. */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Guid, Guid> customerIds = new TreeMap<>();

    /**
     * Every instance gets the same predefined id.
     */
    protected OrderCustomerPersistentBuffer() {
        super(PredefinedGuids.ORDER_CUSTOMER_PERSISTENT_BUFFER.getId());
    }

    @Transactional
    public static OrderCustomerPersistentBuffer getInstance() {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The supplier builds a fresh buffer stamped with its creation date and an empty map.
        return entityManager.getOrCreateSingleton(OrderCustomerPersistentBuffer.class, () -> {
            OrderCustomerPersistentBuffer result = new OrderCustomerPersistentBuffer();
            result.setCreated(new Date());
            return result;
        });
    }

    @Transactional
    public void saveOrderCustomer(@Nullable Guid orderId, WithCustomer entity) {
        final Customer customer = entity.getCustomer();
        // An entity without a customer is ignored silently. A null orderId is also dropped, but it
        // is logged at debug level.
        if (customer == null) {
            return;
        }
        if (orderId == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Cannot extract customer from entity customer %s: %s", customer, entity));
            }
            return;
        }
        final Guid customerId = customer.getId();
        OrderPaymentEventsDao dao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
        final OrderPaymentEvent order = dao.getByOrderId(orderId);
        // With no payment event yet, the customer is remembered in the buffer. put replaces any
        // earlier customer for the same order, so the map keeps one customer per order, the latest
        // one. savedCustomerId only tells the log whether the entry was new.
        if (order == null) {
            updating();
            setModified(new Date());
            final Guid savedCustomerId = getCustomerIds().put(orderId, customer.getId());
            update();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Saved %s customer for orderId %s to buffer: %s extracted from entity %s. New buffer size: %d",
                        savedCustomerId == null ? "new" : "existing",
                        orderId, customer, entity, getCustomerIds().size()));
            }
        } else {
            // When an event exists, the buffer is bypassed, and the customer is added to the event
            // only if it is not already among its customer ids.
            if (!order.getCustomerIds().contains(customerId)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Adding to orderId %s new %s from %s", orderId, customer, entity));
                }
                order.addCustomerIfNecessary(customerId, true);
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Order with id %s already contains %s from %s", orderId, customer, entity));
                }
            }
        }
    }

    @Transactional
    public void restoreOrderCustomer(OrderPaymentEvent order, boolean update) {
        // The lookup uses the event's order id, which is the key saveOrderCustomer used. Example:
        // saving order A with customer C while no event exists stores A→C. Once the event for A
        // exists, this removes A and adds C to it.
        final Guid customerId = getCustomerIds().get(order.getOrderId());
        if (customerId != null) {
            updating();
            setModified(new Date());
            // The entry is removed whether or not the event already holds the customer, so each
            // parked customer is restored at most once.
            getCustomerIds().remove(order.getOrderId());
            update();
            if (order.getCustomerIds().contains(customerId)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Deleted previously saved customerId %s from buffer: it is already present in %s. " +
                            "New buffer size: %d", customerId, order, getCustomerIds().size()));
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Adding previously saved customerId %s to %s. New buffer size: %d",
                            customerId, order, getCustomerIds().size()));
                }
                // When update is true, the event is bracketed by its own updating() and update(),
                // and addCustomerIfNecessary receives true. When it is false, the event is changed
                // without that bracket.
                if (update) {
                    order.updating();
                }
                order.addCustomerIfNecessary(customerId, update);
                if (update) {
                    order.update();
                }
            }
        }
    }

    @org.jetbrains.annotations.NotNull
    public Map<Guid, Guid> getCustomerIds() {
        return customerIds;
    }

    @Override
    protected String toStringOverride() {
        // Appends the number of buffered orders to the base text.
        return super.toStringOverride() + String.format(" (%d entities)", customerIds.size());
    }
}
