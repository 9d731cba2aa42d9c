/*
 * Holds one cash session's closing event together with its orders and pay-in/pay-out events, and
 * rolls their amounts up into the closing event. recomputeAggregatedSums first has each order
 * recompute its own totals. It then splits orders into write-off sums and revenue by transaction
 * type, tallies pay-in, pay-out and collection events, and writes every total into sessionEvent.
 * sessionEvent and orders must therefore be set before it is called.
 */
package resto.salesdata;

import static java.math.BigDecimal.ZERO;
import static resto.back.accounting.TransactionType.CARD;
import static resto.back.accounting.TransactionType.CASH;
import static resto.back.accounting.TransactionType.CREDIT;
import static resto.back.accounting.TransactionType.PAYIN;
import static resto.back.accounting.TransactionType.PAYOUT;
import static resto.back.accounting.TransactionType.PAY_COLLECTION;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.validator.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.employees.PayInOutEvent;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.DataClass;
import resto.utils.collect.AmountMap;

@DataClass
public class CafeSessionSalesData {
	
	/**
	 * Закрытие ареста продажи заказа.
	 */
	private CloseSessionEvent sessionEvent;
	/**
	 * Список заказов
	 */
    @NotNull
	private List<OrderSalesData> orders;
    
    /**
     * Starts as an empty list so aggregation works when no pay events were set; orders has no
     * default and stays null after the protected constructor.
     */
    @NotNull
	private List<PayInOutEvent> payInOutEvents=new ArrayList<>();

	/**
	 * Constructor
	 */
	protected CafeSessionSalesData() {

	}

	public CafeSessionSalesData(CloseSessionEvent sessionEvent,
			List<OrderSalesData> orders) {
		this.sessionEvent = sessionEvent;
		this.orders = orders;
	}

	public CloseSessionEvent getSessionEvent() {
		return sessionEvent;
	}

	public void setSessionEvent(CloseSessionEvent sessionEvent) {
		this.sessionEvent = sessionEvent;
	}

	/**
	 * @return the orders
	 */
	public List<OrderSalesData> getOrders() {
		return orders;
	}

	/**
	 * @param orders
	 *            the orders to set
	 */
	public void setOrders(List<OrderSalesData> orders) {
		this.orders = orders;
	}

	/**
	 * 
	 * @return the orderPaymentEvents
	 */
	public List<OrderPaymentEvent> getOrderPaymentEvents() {
		// Builds a new list on each call, so changes to the returned list do not affect orders.
		return orders.stream().map(OrderSalesData::getPaymentEvent)
				.collect(Collectors.toList());
	}

	/**
	 * Пересчитывает сумму всех заказов, отраженную в закрытии ареста продажи.
	 */
	public void recomputeAggregatedSums() {
		AmountMap<TransactionType, BigDecimal> revenueByType = AmountMap
				.newInstance();
		BigDecimal sumWriteoffOrders = ZERO;
		for (OrderSalesData order : orders) {
			// Each order is recomputed before its payment event is read, so the write-off sum and
			// the per-type payments below are current.
			order.recomputeAggregatedSums();
			// A write-off order contributes only its after-discount sum, and none of its payments
			// count as revenue.
			if (order.getPaymentEvent().isWriteoff()) {
				sumWriteoffOrders = sumWriteoffOrders.add(order
						.getPaymentEvent().getOrderSumAfterDiscount());
			} else {
				revenueByType.addAll(order.getPaymentEvent()
						.getPaymentByType());
			}
		}
		sessionEvent.setSumWriteoffOrders(sumWriteoffOrders);
		// PayOrders is the sum over all transaction types, not only cash, card and credit.
		sessionEvent.setPayOrders(revenueByType.sumOfItems());
		sessionEvent.setSalesCash(revenueByType.getAmount(CASH));
		sessionEvent.setSalesCard(revenueByType.getAmount(CARD));
		sessionEvent.setSalesCredit(revenueByType.getAmount(CREDIT));
		
		BigDecimal payIncome = ZERO;
		BigDecimal payIn = ZERO;
		BigDecimal payOut = ZERO;
		
		// Events of any other transaction type are ignored.
		for(PayInOutEvent event:payInOutEvents){
			if(event.getType()==PAYIN){
				payIn=payIn.add(event.getSum());
			}else if(event.getType()==PAYOUT){
				payOut=payOut.add(event.getSum());
			}else if(event.getType()==PAY_COLLECTION){
				payIncome=payIncome.add(event.getSum());
			}
		}
		
		sessionEvent.setPayOut(payOut);
		sessionEvent.setPayIncome(payIncome);
		sessionEvent.setPayIn(payIn);
		// Cash remain = sales cash + pay-ins - |collections| - |payouts|; for example cash 1000,
		// pay-in 200, collection -300 and payout 50 give 1000 + 200 - 300 - 50 = 850, whatever the
		// sign of the collection and payout sums.
		sessionEvent
				.setCashRemain(sessionEvent.getSalesCash().add(payIn)
						.subtract(payIncome.abs()).subtract(payOut.abs()));
		
	}

	/**
	 * Проверка закрытия ареста продажи заказа.
	 */
	public void validate() {
		for (OrderSalesData order : orders) {
			order.validate();
		}
	}

	/**
	 * @return the payInOutEvents
	 */
	public List<PayInOutEvent> getPayInOutEvents() {
		return payInOutEvents;
	}

	/**
	 * @param payInOutEvents the payInOutEvents to set
	 */
	public void setPayInOutEventsn(List<PayInOutEvent> payInOutEvents) {
		this.payInOutEvents = payInOutEvents;
	}
	
	
}
