/*
 * Carries one closed session's data for revenue counting: its close event, paid orders, sold
 * dishes and deliveries. The fields are final and set once by a constructor; the getters and Guava
 * Function constants only read them back. The Function constants let collections of sessions be
 * mapped to these parts through Guava transforms.
 */
package resto.incentive.service;

import com.google.common.base.Function;

import java.util.Collection;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.front.delivery.Delivery;

/**
 * Класс выступает контейнером данных, необходимых для подсчета выручки по программам мотивации.
 * 
 */
public class SessionData {

    /**
     * Each Function constant only calls the matching getter, so it returns null for an instance
     * built with the no-argument constructor.
     */
    public static final Function<SessionData, Collection<ItemSaleEvent>> FUNCTION_DISHES = new Function<SessionData, Collection<ItemSaleEvent>>() {
        @Override
        public Collection<ItemSaleEvent> apply(SessionData input) {
            return input.getDishes();
        }
    };

    public static final Function<SessionData, Collection<OrderPaymentEvent>> FUNCTION_ORDERS = new Function<SessionData, Collection<OrderPaymentEvent>>() {
        @Override
        public Collection<OrderPaymentEvent> apply(SessionData input) {
            return input.getOrders();
        }
    };

    public static final Function<SessionData, Collection<Delivery>> FUNCTION_DELIVERIES = new Function<SessionData, Collection<Delivery>>() {
        @Override
        public Collection<Delivery> apply(SessionData input) {
            return input.getDeliveries();
        }
    };

    public static final Function<SessionData, CloseSessionEvent> FUNCTION_SESSION_EVENT = new Function<SessionData, CloseSessionEvent>() {
        @Override
        public CloseSessionEvent apply(SessionData input) {
            return input.getCloseEvent();
        }
    };

    private final CloseSessionEvent closeEvent;
    private final Collection<OrderPaymentEvent> orders;
    private final Collection<ItemSaleEvent> dishes;
    private final Collection<Delivery> deliveries;

    /**
     * Leaves every field null, so getters return null and toString throws NullPointerException on
     * such an instance.
     */
    public SessionData() {
        this.closeEvent = null;
        this.orders = null;
        this.dishes = null;
        this.deliveries = null;
    }

    /**
     * Stores the given collections by reference without copying, so later changes to them show
     * through the getters.
     */
    public SessionData(final CloseSessionEvent closeEvent,
                       final Collection<OrderPaymentEvent> orders,
                       final Collection<ItemSaleEvent> dishes,
                       final Collection<Delivery> deliveries) {
        this.closeEvent = closeEvent;
        this.orders = orders;
        this.dishes = dishes;
        this.deliveries = deliveries;
    }

    public CloseSessionEvent getCloseEvent() {
        return closeEvent;
    }

    public Collection<OrderPaymentEvent> getOrders() {
        return orders;
    }

    public Collection<ItemSaleEvent> getDishes() {
        return dishes;
    }

    public Collection<Delivery> getDeliveries() {
        return deliveries;
    }

    @Override
    public String toString() {
        // Delegates to the close event's text, so it needs a non-null close event.
        return closeEvent.toString();
    }
}
