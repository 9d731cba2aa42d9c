package resto.back.reserves;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedProjection;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryService;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveDeliveryDto;
import resto.front.reserve.ReserveDto;
import resto.front.reserve.dao.ReservesDao;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

/**
 * Сервис, управляющий бизнес-логикой резервов.
 *
 */
@RemoteService(name = "reserves")
public class ReservesService {
    /**
     * Summed per order: SUM gives the total of the grouped transactions and ORDER_ID is the group
     * key, so each result row carries one order's net prepayment.
     */
    private static final TypedProjection<Decimal> SUM_PROJECTION = OrderPaymentTransaction.SUM.typedSum();
    private static final TypedProjection<Guid> ORDER_ID_PROJECTION = OrderPaymentTransaction.ORDER_ID.typedGroupValue();

    /**
     * Получить резервы и доставки указанных подразделений за интервал [dateFrom; dateTo]
     */
    @Op
    @UsesDB
    public static Collection<ReserveDeliveryDto> getReservesAndDeliveries(@Arg("dateFrom") Date dateFrom,
                                                                          @Arg("dateTo") Date dateTo,
                                                                          @Arg("departments") List<DepartmentEntity> departments) {
        ReservesDao reservesDao = RestoServiceLocator.get(ReservesDao.class);
        DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);

        // Reserves and deliveries are fetched separately with the same interval and departments,
        // and then concatenated. Reserves come first, but nothing merges or sorts the two lists.
        Collection<Reserve> reserves = reservesDao.getByInterval(dateFrom, dateTo, departments);
        Collection<Delivery> deliveries = deliveryDao.getByInterval(dateFrom, dateTo, departments);

        Collection<ReserveDeliveryDto> result = Lists.newArrayList();
        result.addAll(convertToDto(reserves));
        result.addAll(DeliveryService.convertToDto(deliveries));

        return result;
    }

    /**
     * Преобразует коллекцию резервов в коллекцию объектов резервов DTO.
     * Устанавливается сумма предоплаты, которая является суммой транзакций по предоплате
     * и по возврату предоплаты.
     *
     * @param rawReserves коллекция резервов {@link Reserve}
     * @return коллекция новых резервов {@link ReserveDto}
     */
    @NotNull
    public static Collection<ReserveDto> convertToDto(@NotNull Collection<Reserve> rawReserves) {
        return loadByProjections(rawReserves);
    }

    /**
     * Загрузка сумм предоплаты по проекциям.
     * Преобразование происходит при помощи построителя проекций
     * {@link ProjectionBuilder}.
     * <p>
     * При наличии id заказа, связанного с резервами,
     * производится загрузка проекций по транзакциям предоплаты и возврата предоплаты
     * для этих заказов.
     *
     * @param rawReserves коллекция резервов {@link Reserve}
     * @return коллекция объектов резервов DTO, каждый с установленной суммой предоплаты
     */
    private static Collection<ReserveDto> loadByProjections(@NotNull Collection<Reserve> rawReserves) {
        // An empty input returns a fresh mutable list, so no query is built at all.
        if (rawReserves.isEmpty()) {
            return Lists.newArrayList();
        }

        // Keyed by order id. If two reserves share one order id, the later one replaces the
        // earlier one here, and only one DTO for that order is returned.
        Map<Guid, ReserveDto> reservesByOrderId = Maps.newHashMap();
        List<ReserveDto> reservesWithEmptyOrderId = Lists.newArrayList();

        for (Reserve reserve : rawReserves) {
            // Reserves without an order cannot have prepayment transactions, so they skip the
            // query and keep whatever prepay sum the DTO constructor sets.
            if (reserve.getOrderId() == null) {
                reservesWithEmptyOrderId.add(new ReserveDto(reserve));
            } else {
                reservesByOrderId.put(reserve.getOrderId(), new ReserveDto(reserve));
            }
        }

        ProjectionBuilder builder = new ProjectionBuilder()
                .append(SUM_PROJECTION)
                .append(ORDER_ID_PROJECTION);

        // The order ids are passed in parts, and one criteria query runs per part. The results of
        // all parts end up in one list. This keeps each IN clause bounded when there are many
        // reserves.
        List<CriteriaResult> queryResult = PropertyUtil.split1(
                reservesByOrderId.keySet(),
                (PropertyValues orderIdsPart) -> {
                    Criteria criteria = HibernateSession.get().createCriteria(OrderPaymentTransaction.class)
                            .add(OrderPaymentTransaction.ORDER_ID.isIn(orderIdsPart))
                            .add(OrderPaymentTransaction.TYPE.isIn(TransactionType.PREPAY, TransactionType.PREPAY_RETURN));

                    return builder.buildAndList(criteria);
                }
        );

        // An order with no matching transactions yields no row, so its DTO keeps its constructor
        // value for the prepay sum rather than zero.
        fillAmountMaps(queryResult, reservesByOrderId);
        // The result is the order-less DTOs first, then the rest in the HashMap's value order,
        // which is not the input order.
        reservesWithEmptyOrderId.addAll(reservesByOrderId.values());

        return reservesWithEmptyOrderId;
    }

    /**
     * Заполняет map резервов поступающими суммами предоплаты.
     *
     * @param queryResult       результаты запросов
     * @param reservesByOrderId map-а {@link Map}, в которую помещаются предоплаты
     */
    private static void fillAmountMaps(Iterable<CriteriaResult> queryResult, Map<Guid, ReserveDto> reservesByOrderId) {
        for (CriteriaResult result : queryResult) {
            // A null sum is replaced by guardNulls before converting, so a null never reaches
            // setPrepaySum.
            BigDecimal prepaySum = DecimalUtils.guardNulls(result.get(SUM_PROJECTION)).toBigDecimal();
            Guid orderId = result.get(ORDER_ID_PROJECTION);

            // Every returned order id came from the IN filter over this map's keys, so the lookup
            // finds an entry.
            reservesByOrderId.get(orderId).setPrepaySum(prepaySum);
        }
    }
}
