/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.io.Serializable;

/** A loyalty card as the server identifies it. */
public class Card implements Serializable {
    private final Integer id;

    public Card(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
