/*
 * Holds static helpers for sales records: lookups of order payment events by order or fiscal
 * cheque number, order id, payment sum, close time or group order id, plus VAT ("Nds") posting,
 * revenue-account selection and discount application. The event lookups build Hibernate criteria
 * and share getCloseTimeCriterion, so the same rule for the optional upper close-time bound
 * applies to every time-based search. processNds reads the cafe setup on each call and writes an
 * accounting transaction only when an NDS account is set.
 */
package resto.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.StoreUtil;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSetup;
import resto.front.order.discount.Discount;
import resto.front.payment.NonCashPaymentType;

public class SalesUtil {

    /**
     * Copies each event's dish discount sum into an array, lets DecimalUtils.distributeUniformly
     * adjust them against expectedSum, and writes them back by the same index, so the list order
     * must not change between the two loops.
     */
    @SuppressWarnings("unchecked")
    public static void correctSums(List<ItemSaleEvent> saleEvents, BigDecimal expectedSum) {
        BigDecimal[] sums = new BigDecimal[saleEvents.size()];
        for (int i = 0; i < saleEvents.size(); i++) {
            sums[i] = saleEvents.get(i).getDishDiscountSum();
        }
        sums = DecimalUtils.distributeUniformly(sums, expectedSum);
        for (int i = 0; i < saleEvents.size(); i++) {
            saleEvents.get(i).setDishDiscountSum(sums[i]);
        }
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public static Collection<OrderPaymentEvent> getOrderPaymentEventsByNumber(int fiscalChequeNumber, int orderNumber, @NotNull Date minCloseTime, @Nullable Date maxCloseTime, boolean isEndOfOrderNumber) {
        final Criterion orderNumberCriterion;
        // In suffix mode only the trailing digits are matched, e.g. orderNumber 45 gives "like
        // '%45'", which also matches 145 and 1045.
        if (isEndOfOrderNumber) {
            // On PostgreSQL the number column is cast to varchar first, because LIKE there needs a
            // text operand.
            String criterionSql = DBUtil.isPostgreSQL(HibernateSession.getJDBCConnection()) ? "%s::varchar(255) like '%%%d'" : "%s like '%%%d'";
            orderNumberCriterion = Restrictions.sqlRestriction(String.format(criterionSql, OrderPaymentEvent.ORDER_NUMBER.getName(), orderNumber));
        } else {
            Criterion fullOrderNumberCriterion = OrderPaymentEvent.ORDER_NUMBER.isEqualTo(orderNumber);
            // Также выбираем чеки с фискальным номером
            Criterion fiscalChequeNumberCriterion = Restrictions.sqlRestriction(
                    String.format("%s like '%%<i>%d</i>%%'", OrderPaymentEvent.FISCAL_CHEQUE_NUMBERS.getName(), fiscalChequeNumber));
            // The result is either the exact order number or any event whose fiscal cheque numbers
            // text contains the number wrapped in <i> tags, e.g. "<i>12</i>".
            orderNumberCriterion = Restrictions.or(fullOrderNumberCriterion, fiscalChequeNumberCriterion);
        }
        // Both branches are further restricted to the close-time window.
        return TypedCriteria.forClass(OrderPaymentEvent.class).add(orderNumberCriterion).add(getCloseTimeCriterion(minCloseTime, maxCloseTime)).list();
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public static Collection<OrderPaymentEvent> getOrderPaymentEventsById(@NotNull Guid orderId) {
        return TypedCriteria.forClass(OrderPaymentEvent.class).add(OrderPaymentEvent.ORDER_ID.isEqualTo(orderId)).list();
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public static Collection<OrderPaymentEvent> getOrderPaymentEventsByPaymentSum(@NotNull BigDecimal minSumAfterDiscount, @NotNull BigDecimal maxSumAfterDiscount, @NotNull Date minCloseTime, @Nullable Date maxCloseTime) {
        return TypedCriteria.forClass(OrderPaymentEvent.class).
                add(OrderPaymentEvent.SUM_AFTER_DISCOUNT.betweenInclusive(minSumAfterDiscount, maxSumAfterDiscount)).
                add(getCloseTimeCriterion(minCloseTime, maxCloseTime)).
                list();
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public static Collection<OrderPaymentEvent> getOrderPaymentEventsByCloseTime(@NotNull Date minCloseTime, @Nullable Date maxCloseTime) {
        return TypedCriteria
                .forClass(OrderPaymentEvent.class)
                .add(getCloseTimeCriterion(minCloseTime, maxCloseTime))
                .list();
    }

    /**
     * With no upper bound, only a lower limit on close time applies; otherwise both bounds are
     * applied through betweenIncludingLower.
     */
    private static Criterion getCloseTimeCriterion(@NotNull Date minCloseTime, @Nullable Date maxCloseTime) {
        if (maxCloseTime == null) {
            return OrderPaymentEvent.CLOSE_TIME.greaterOrEquals(minCloseTime);
        } else {
            return OrderPaymentEvent.CLOSE_TIME.betweenIncludingLower(minCloseTime, maxCloseTime);
        }
    }

    @SuppressWarnings("unchecked")
    public static Collection<OrderPaymentEvent> getOrderPaymentEventsByGroupOrderId(@NotNull Collection<Guid> groupOrdersIds) {
        // The id collection is handed to PropertyUtil.split1, which runs the IN query on each part
        // it produces and merges the results.
        return PropertyUtil.split1(groupOrdersIds, groupOrdersIdsPart -> TypedCriteria.forClass(OrderPaymentEvent.class).add(OrderPaymentEvent.GROUP_ORDER_ID.isIn
                (groupOrdersIdsPart)).list());
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public static Collection<? extends OrderPaymentTransaction> getOrderPaymentTransactionsByOrdersIds(@NotNull Collection<Guid> ordersIds) {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // Prepayment transactions are dropped, so only the other order payment transactions are
        // returned.
        return transactionsDao.getByOrderIds(ordersIds).stream()
                .filter(t -> t.getType() != TransactionType.PREPAY)
                .collect(Collectors.toList());
    }

    /**
     * Posts a VAT transaction for a sale; storno true books the same amount with the opposite
     * sign.
     */
    public static void processNds(@NotNull BigDecimal sum, @NotNull BigDecimal ndsPercent, boolean storno) {
        // Without an NDS account nothing is posted.
        if (CafeSetup.getCafe().getNdsAccount() == null)
            return;
        // The VAT amount is derived from the sum and percent by StoreUtil.getSumNds.
        BigDecimal ndsSum = StoreUtil.getSumNds(sum, ndsPercent);
        if (storno)
            ndsSum = ndsSum.negate();

        new AccountingTransaction(
                new Date(),
                TransactionType.NDS_SALES,
                new AccountingTransactionPart(CafeSetup.getCafe().getNdsAccount()),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSalesNdsAccount()),
                ndsSum
        ).save();
    }

    /**
     * Returns a revenue account only when there is exactly one payment and it is non-cash; a null
     * or empty list, several payments or a single non-non-cash payment all give null.
     */
    public static Account getPaymentTypeRevenueAccount(List<OrderPaymentTransaction> payments) {
        if (payments != null && payments.size() == 1) {
            final OrderPaymentTransaction transaction = payments.get(0);
            if (!(transaction.getPaymentType() instanceof NonCashPaymentType)) {
                return null;
            }
            final NonCashPaymentType paymentType = (NonCashPaymentType) transaction.getPaymentType();
            return paymentType.getRevenueAccount();
        }
        return null;
    }

    /**
     * An account already set on the event is kept, and a null account changes nothing.
     */
    public static void updatePaymentSystemAccount(ItemSaleEvent event, Account paymentTypeRevenueAccount) {
        if (paymentTypeRevenueAccount != null && event.getPaymentSystemAccount() == null) {
            event.setPaymentSystemAccount(paymentTypeRevenueAccount);
        }
    }

    /**
     * Discount and increase are added into one value before applying, e.g. discount 5 and increase
     * 2 are passed to Discount.apply as 7.
     */
    public static BigDecimal applyDiscountAndIncrease(BigDecimal sum, BigDecimal discount, BigDecimal increase) {
        return Discount.apply(sum, discount.add(increase));
    }
}
