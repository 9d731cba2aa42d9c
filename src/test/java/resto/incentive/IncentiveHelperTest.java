/*
 * Builds a session in memory with one order and one dish, and checks that
 * IncentiveHelper.filterAndCorrectDishSumCofeeHouse scales the dish sum to the paid share of the
 * order. Order, dish, close event and paid-sum map all share one CafeSessionProperties. The paid
 * sums are looked up by session id and then by order id. The stub locator supplies only the
 * RestoProperties override.
 */
package resto.incentive;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import resto.RestoProperties;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.Guid;
import resto.front.CafeSessionProperties;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.SessionData;

/** Расчёт мотивации: поправка сумм блюд на долю оплаченной суммы заказа. */
public class IncentiveHelperTest {
    /** Контекст расчёта читает из настроек только флаг тестовых исключений. */
    private static final RestoProperties PROPERTIES = new RestoProperties(null) {
        @Override
        public boolean isAllowTestExceptions() {
            // Test exceptions are switched off, so the calculation runs its normal path.
            return false;
        }
    };

    private static final ServiceLocator LOCATOR = new ServiceLocator() {
        public <T> T getService(Class<T> type) {
            // Every lookup is answered with PROPERTIES. A request for any type that
            // RestoProperties is not fails with ClassCastException.
            return type.cast(PROPERTIES);
        }

        public <T> T getService(Class<T> type, String name) {
            return getService(type);
        }

        public <T> T tryGetService(Class<T> type) {
            return getService(type);
        }

        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        public void shutdown() {
        }
    };

    /** Заказ на 1000 оплачен на 900: блюдо на 1000 засчитывается в 900. */
    @Test
    public void correctedDishSumIsPaidShare() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            // This one session object is attached to the order, the dish and the close event. Its
            // id also keys the paid-sum map, so all of them must be the same instance.
            CafeSessionProperties session = new CafeSessionProperties(null, Guid.next(), 1);
            Guid orderId = Guid.next();
            OrderPaymentEvent order = new OrderPaymentEvent(Guid.next(), orderId, new Date());
            order.setSession(session);
            ItemSaleEvent dish = new ItemSaleEvent(Guid.next(), new Date());
            // The dish is tied to its order only through orderId, which is the same Guid as the
            // order event's.
            dish.setOrderId(orderId);
            dish.setSession(session);
            // The discounted dish sum of 1000 is the amount to be corrected.
            dish.setDishDiscountSum(new BigDecimal("1000"));
            CalculationContext context = new CalculationContext(null, new SessionData(new CloseSessionEvent(new Date(), null, null, session),
                    Collections.singletonList(order), Collections.singletonList(dish), Collections.emptyList()));
            // Dishes are grouped under their order event. Here that is a single order holding a
            // single dish.
            Multimap<OrderPaymentEvent, ItemSaleEvent> orderDishes = ArrayListMultimap.create();
            orderDishes.put(order, dish);

            // The paid-sum map goes from session id to order id to 900. The one dish makes up the
            // whole order, so the expected corrected sum equals the paid sum.
            Map<ItemSaleEvent, BigDecimal> sums = IncentiveHelper.filterAndCorrectDishSumCofeeHouse(context, orderDishes,
                    Collections.singletonMap(session.getId(), Collections.singletonMap(orderId, new BigDecimal("900"))), SearchType.PRODUCT);
            // compareTo is used because BigDecimal.equals also compares scale. With equals, a
            // result of 900.00 would fail against 900.
            assertEquals(0, new BigDecimal("900").compareTo(sums.get(dish)));
        });
    }
}
