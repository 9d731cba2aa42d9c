/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.io.Serializable;

/** The accounts of a card: deposit balance, points and the discount set on it. */
public class CardContents implements Serializable {
    private final float balance;
    private final float points;
    private final Discount discount;

    public CardContents(float balance, float points, Discount discount) {
        this.balance = balance;
        this.points = points;
        this.discount = discount;
    }

    public float getBalance() {
        return balance;
    }

    public float getPoints() {
        return points;
    }

    public Discount getDiscount() {
        return discount;
    }
}
