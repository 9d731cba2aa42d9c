/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko.exceptions;

/** The session is closed. */
public class ObjectClosedException extends Exception {
    public ObjectClosedException(String message) {
        super(message);
    }
}
