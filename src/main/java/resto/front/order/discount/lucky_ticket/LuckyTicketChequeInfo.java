/*
 * Callbacks through which a Lucky Ticket operation reports its outcome: error text, connection
 * error, transaction date and id, and serialized transaction.
 */
package resto.front.order.discount.lucky_ticket;

import resto.db.DataClass;

import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.TransactionBox;

@DataClass
public interface LuckyTicketChequeInfo {
    public void setErrorCause(String message);
    public void setConnectionError();
    public void setTransactionInfo(TransactionBox luckyTicketTransaction);
    void setSerializedTransaction(String serializedTransaction);

}
