/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.io.Serializable;
import java.util.Date;

/** The person a card is issued to. */
public class CardHolder implements Serializable {
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final Date birthDate;
    private final DocumentInfo document;
    private final byte[] photo;

    public CardHolder(String firstName, String middleName, String lastName, Date birthDate, DocumentInfo document, byte[] photo) {
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.birthDate = birthDate;
        this.document = document;
        this.photo = photo;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public DocumentInfo getDocument() {
        return document;
    }

    public byte[] getPhoto() {
        return photo;
    }
}
