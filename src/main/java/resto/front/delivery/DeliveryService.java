/*
 * Remote "delivery" service with two static operations: saving delivery cancel causes and turning
 * deliveries into DTOs that carry prepayment sums. convertToDto splits the deliveries by whether
 * they have an order id, runs one grouped query over prepay transactions for the known order ids,
 * and fillAmountMaps writes each order's summed amount onto its DTO. The shared static projections
 * tie the query to the way fillAmountMaps reads its rows.
 */
package resto.front.delivery;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedProjection;
import resto.rpc.RemoteService;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

@RemoteService(name = "delivery")
public class DeliveryService {

    /**
     * Summing the amount while grouping by order id gives one row per order with its total.
     */
    private static final TypedProjection<Decimal> SUM_PROJECTION =
            OrderPaymentTransaction.SUM.typedSum();
    private static final TypedProjection<Guid> ORDER_ID_PROJECTION =
            OrderPaymentTransaction.ORDER_ID.typedGroupValue();

    @Op
    static public void updateDeliveryCancelCauses(
            @Arg("causes") List<ByValue<DeliveryCancelCause>> causes) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        for (ByValue<DeliveryCancelCause> cause : causes) {
            // Each cause is merged and saved in list order; an empty list does nothing.
            entityManager.mergeSaveOrUpdate(cause.value());
        }
    }

    @NotNull
    public static Collection<DeliveryDto> convertToDto(@NotNull Collection<Delivery> deliveries) {
        // An empty input returns at once, before any query is run.
        if(deliveries.isEmpty()) {
            return Lists.newArrayList();
        }

        final Map<Guid, DeliveryDto> deliveriesByOrderId = Maps.newHashMap();
        final List<DeliveryDto> deliveriesWithEmptyOrderId = Lists.newArrayList();
        for(Delivery delivery : deliveries) {
            if(delivery.getOrderId() == null) {
                deliveriesWithEmptyOrderId.add(new DeliveryDto(delivery));
                continue;
            }
            // When two deliveries share an order id, the later DTO replaces the earlier one, so
            // only one DTO per order id is returned.
            deliveriesByOrderId.put(delivery.getOrderId(), new DeliveryDto(delivery));
        }

        ProjectionBuilder builder = new ProjectionBuilder()
                .append(SUM_PROJECTION)
                .append(ORDER_ID_PROJECTION);

        List<CriteriaResult> queryResult = PropertyUtil.split1(deliveriesByOrderId.keySet(), orderIds -> {
            Criteria criteria = HibernateSession.get()
                    .createCriteria(OrderPaymentTransaction.class)
                    .add(OrderPaymentTransaction.ORDER_ID.isIn(orderIds))
                    .add(OrderPaymentTransaction.TYPE.isIn(TransactionType.PREPAY, TransactionType.PREPAY_RETURN));
            return builder.buildAndList(criteria);
        });

        // Orders with no matching transactions produce no row, so their DTO keeps the prepay sum
        // set by its constructor.
        fillAmountMaps(queryResult, deliveriesByOrderId);
        // The result lists deliveries without an order id first, then the rest in HashMap
        // iteration order.
        deliveriesWithEmptyOrderId.addAll(deliveriesByOrderId.values());
        return deliveriesWithEmptyOrderId;
    }

    static private void fillAmountMaps(Iterable<CriteriaResult> queryResult,
            Map<Guid, DeliveryDto> deliveriesByOrderId) {
        for(CriteriaResult result : queryResult) {
            BigDecimal prepaySum = DecimalUtils.guardNulls(result.get(SUM_PROJECTION)).toBigDecimal();
            Guid orderId = result.get(ORDER_ID_PROJECTION);
            // Every order id in the rows came from the map's keys, so the lookup finds a DTO.
            deliveriesByOrderId.get(orderId).setPrepaySum(prepaySum);
        }
    }

}
