/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.io.Serializable;

/** A discount of the card: its identifier and its percent. */
public class Discount implements Serializable {
    private final Integer id;
    private final float value;

    public Discount(Integer id, float value) {
        this.id = id;
        this.value = value;
    }

    public Integer getId() {
        return id;
    }

    public float getValue() {
        return value;
    }
}
