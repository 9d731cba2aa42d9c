/*
 * Holds the data recorded when an order is closed: order id, group, change, write-off,
 * employee-expense flag and cashier. Payment figures are not stored but derived on each call. The
 * order's payment event is looked up by order id through OrderPaymentEventsDao. Then every
 * transaction of that event's session is loaded through TransactionsDao and filtered down to this
 * order. Repeated calls repeat these lookups.
 */
package resto.back.sales;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.front.User;
import resto.front.order.WriteoffPaymentItem;
import resto.front.payment.WriteoffPaymentType;
import resto.utils.collect.AmountMap;

@DataClass
@ObsoleteFields({"transactions", "paymentByType", "paymentEvent"})
public class OrderCloseInfo {
    private Guid orderId;
    private Group group;
    // Starts at zero, but the setter accepts null, which getChangeSum reads back as zero.
    private BigDecimal changeSum = BigDecimal.ZERO;
    private boolean atEmployeeExpense;
    private WriteoffPaymentItem writeoffItem;
    private User cashier;

    protected OrderCloseInfo() {
    }

    // Only order id and group are set here; change, write-off, expense flag and cashier come later
    // through setters.
    public OrderCloseInfo(final Guid orderId, final Group group) {
        this.orderId = orderId;
        this.group = group;
    }

    public User getCashier() {
        return cashier;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    // Zero when the order has no payment event; getEvent is called twice, so two lookups are made.
    public BigDecimal getPrepay() {
        return getEvent() == null ? BigDecimal.ZERO : getEvent().getSumPrepay();
    }

    public BigDecimal getChangeSum() {
        return changeSum != null ? changeSum : BigDecimal.ZERO;
    }

    // Valid only when isWriteoff is true; with no write-off item this throws NullPointerException.
    public WriteoffPaymentType getWriteoffType() {
        return writeoffItem.getType();
    }

    public boolean isWriteoff() {
        return writeoffItem != null;
    }

    /** Если storno, то вернет транзакции с отрицательной суммой, иначе - с неотрицательной. */
    public List<OrderPaymentTransaction> getOrderTransactions(boolean storno) {
        ArrayList<OrderPaymentTransaction> result = new ArrayList<>();
        // With no payment event for the order, an empty list is returned.
        OrderPaymentEvent event = getEvent();
        if (event != null) {
            Guid sessionId = event.getSessionId();
            TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
            Collection<CafeSessionTransaction> transactions = transactionsDao.getBySessionId(sessionId);
            for (CafeSessionTransaction tr : transactions) {
                // orderId must be non-null here, so this fails on an instance built by the no-arg
                // constructor. A transaction is kept if it belongs to this order, is not a prepay,
                // prepay return or tips, and its sign matches storno. A sum of 0 counts as
                // non-negative and lands in the non-storno list; -50 lands in the storno list.
                if (tr instanceof OrderPaymentTransaction && orderId.equals(((OrderPaymentTransaction) tr).getOrderId())) 
                    // ^ if order matches
                    if (tr.getType() != TransactionType.PREPAY && tr.getType() != TransactionType.PREPAY_RETURN)
                        // ^ skip prepays
                        if (tr.getType() != TransactionType.TIPS)
                            // ^ and tips
                            if (tr.getSum().signum() < 0 == storno)
                                // ^ sum sign matches storno
                                result.add((OrderPaymentTransaction) tr);
                }
        }
        return result;
    }

    public List<OrderPaymentTransaction> getPaymentTransactions() {
        return getOrderTransactions(false);
    }

    public List<OrderPaymentTransaction> getStronoTransactions() {
        return getOrderTransactions(true);
    }

    // Looked up again on every call; may be null when the order has no payment event.
    public OrderPaymentEvent getEvent() {
        return RestoServiceLocator.get(OrderPaymentEventsDao.class).getByOrderId(getOrderId());
    }


    /** Вернет транзакции в виде карты (тип -> сумма). */
    public AmountMap<TransactionType, BigDecimal> mapTransactions(Collection<OrderPaymentTransaction> transactions) {
        // Passes each transaction's type and sum to AmountMap.add, which decides how repeated
        // types are combined.
        AmountMap<TransactionType, BigDecimal> result = AmountMap.newInstance();
        for (OrderPaymentTransaction tr : transactions)
            result.add(tr.getType(), tr.getSum());
        return result;
    }

    public AmountMap<TransactionType, BigDecimal> getStronoByType() {
        return mapTransactions(getStronoTransactions());
    }

    public AmountMap<TransactionType, BigDecimal> getPaymentByType() {
        return mapTransactions(getPaymentTransactions());
    }

    public Guid getOrderId() {
        return orderId;
    }

    /** Суммарная сумма всех оплат по заказу. */
    public BigDecimal getTotalPaymentSum() {
        // Adds only non-storno transactions, so reversals are not subtracted: payments of 300 and
        // 200 give 500 even if a storno of -200 exists.
        BigDecimal sum = BigDecimal.ZERO;
        for (OrderPaymentTransaction tr : getPaymentTransactions()) {
            sum = sum.add(tr.getSum());
        }
        return sum;
    }

    public Group getGroup() {
        return group;
    }

    public WriteoffPaymentItem getWriteoffItem() {
        return writeoffItem;
    }

    public boolean isAtEmployeeExpense() {
        return atEmployeeExpense;
    }

    public void setChangeSum(final BigDecimal changeSum) {
        this.changeSum = changeSum;
    }

    public void setAtEmployeeExpense(final boolean atEmployeeExpense) {
        this.atEmployeeExpense = atEmployeeExpense;
    }

    public void setWriteoffItem(final WriteoffPaymentItem writeoffItem) {
        this.writeoffItem = writeoffItem;
    }
}
