/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.CustomerIsDisabledException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.InvalidPaymentTypeException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.LoyaltyCardIsUnavailableException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.LoyaltyCardNotFoundException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.NotEnoughMeansException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions.ObjectClosedException;

/**
 * A session with the Lucky Ticket discount system, opened for one cash machine and employee.
 */
public interface LuckyTicketDiscountSystem extends Remote {
    CardInfo cardAuthorization(String cardSecret)
            throws RemoteException, LoyaltyCardIsUnavailableException, CustomerIsDisabledException;

    TransactionBox getSellingTransaction(Card card, float amount, Discount discount, PaymentType paymentType,
                                         String category, String receiptNo, String orderNo, String boardNo)
            throws RemoteException, SQLException, ObjectClosedException, NotEnoughMeansException,
                   LoyaltyCardNotFoundException, CustomerIsDisabledException, InvalidPaymentTypeException;

    TransactionBox getReturnTransaction(Transaction transaction, PaymentType paymentType)
            throws RemoteException, SQLException, ObjectClosedException;

    boolean fixTransaction(TransactionBox transaction) throws RemoteException, SQLException, ObjectClosedException;

    void close() throws RemoteException;
}
