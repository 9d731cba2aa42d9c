/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

/** How a transaction is paid. */
public enum PaymentType {
    CASH,
    CREDIT_CARD,
    DISCOUNT_CARD,
    POINTS
}
