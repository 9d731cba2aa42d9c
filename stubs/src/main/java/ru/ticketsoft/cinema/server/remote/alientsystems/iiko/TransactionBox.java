/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.io.Serializable;
import java.sql.Timestamp;

/** A prepared transaction with the server time it was made at; it is fixed by LuckyTicketDiscountSystem.fixTransaction. */
public class TransactionBox implements Serializable {
    private final Transaction transaction;
    private final Timestamp date;

    public TransactionBox(Transaction transaction, Timestamp date) {
        this.transaction = transaction;
        this.date = date;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public Timestamp getDate() {
        return date;
    }
}
