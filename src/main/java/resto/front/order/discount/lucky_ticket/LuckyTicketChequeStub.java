/*
 * Collects the outcome of a Lucky Ticket operation without printing anything. It stores the error
 * text, host date, operation id and serialized transaction. Unlike LuckyTicketCheque, it keeps the
 * serialized transaction passed to it.
 */
package resto.front.order.discount.lucky_ticket;

import java.sql.Timestamp;

import resto.db.DataClass;

import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.TransactionBox;

@DataClass
public class LuckyTicketChequeStub implements LuckyTicketChequeInfo {

    /**
     * Stays null until an error is reported or passed to the constructor.
     */
    private String errorCause;

    /** Дата транзакции, если запрос был успешен */
    private Timestamp hostData;

    /** Номер операции из базы LuckyTicket */
    private Integer operationId;

    private String serializedTransaction;

    /** Конструктор для сериализации */
    public LuckyTicketChequeStub() {
    }

    /**
     * Fills the outcome directly. serializedTransaction stays null until its setter is called.
     */
    public LuckyTicketChequeStub(String errorCause, Timestamp hostData, Integer operationId) {
        this.errorCause = errorCause;
        this.hostData = hostData;
        this.operationId = operationId;
    }

    public String getErrorCause() {
        return this.errorCause;
    }

    @Override
    public void setErrorCause(String errorCause) {
        this.errorCause = errorCause;
    }

    @Override
    public void setConnectionError() {
        // Uses the same text as LuckyTicketCheque so both report connection failures alike.
        this.setErrorCause(LuckyTicketCheque.CONNECTION_ERROR);
    }

    @Override
    public void setTransactionInfo(TransactionBox luckyTicketTransaction) {
        // Dereferences getTransaction(), as LuckyTicketCheque does.
        hostData = luckyTicketTransaction.getDate();
        operationId = luckyTicketTransaction.getTransaction().getId();
    }

    public Timestamp getHostData(){
        return this.hostData;
    }

    public Integer getOperationId(){
        return this.operationId;
    }

    public String getSerializedTransaction() {
        return serializedTransaction;
    }

    @Override
    public void setSerializedTransaction(String serializedTransaction) {
        this.serializedTransaction = serializedTransaction;
    }
}
