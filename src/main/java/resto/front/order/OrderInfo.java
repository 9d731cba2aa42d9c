/*
 * Read access to an order's payment items, number and tables as text.
 */
package resto.front.order;

import java.util.List;

import resto.db.DataClass;

@DataClass
public interface OrderInfo {

    public List<PaymentItem> getPaymentItems();

    /**
     * Номер заказа.
     */
    public int getNumber();

    public String getTablesString();
}
