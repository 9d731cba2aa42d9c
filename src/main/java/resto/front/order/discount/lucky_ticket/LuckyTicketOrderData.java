/*
 * Holds the payment items, order number and table string of an order as a plain OrderInfo. The
 * values are set once through the full constructor and are only read afterwards. The no-arg
 * constructor exists for the data-class mechanism, which fills the annotated defaults.
 */
package resto.front.order.discount.lucky_ticket;

import java.util.List;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.front.order.OrderInfo;
import resto.front.order.PaymentItem;

@DataClass
public class LuckyTicketOrderData implements OrderInfo {
    /**
     * Per the annotations, default instances hold a null item list, number 0 and an empty table
     * string.
     */
    @DefaultNull
    private List<PaymentItem> paymentItems;
    @DefaultNumber(0)
    private int number;
    @DefaultString("")
    private String tableString;
    
    public LuckyTicketOrderData() {}

    public LuckyTicketOrderData(List<PaymentItem> paymentItems, int number, String tableString) {
        this.paymentItems = paymentItems;
        this.number = number;
        this.tableString = tableString;
    }
    
    @Override
    public List<PaymentItem> getPaymentItems() {
        return paymentItems;
    }

    @Override
    public int getNumber() {
        return number;
    }

    /**
     * Returns the tableString field under the interface's getTablesString name.
     */
    @Override
    public String getTablesString() {
        return tableString;
    }
}
