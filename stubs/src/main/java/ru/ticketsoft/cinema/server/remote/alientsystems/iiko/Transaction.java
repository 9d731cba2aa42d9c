/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.io.Serializable;

/** A transaction registered on the server. */
public class Transaction implements Serializable {
    private final Integer id;

    public Transaction(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
