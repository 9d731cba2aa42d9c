/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.io.Serializable;
import java.util.Date;

/** The identity document of a card holder. */
public class DocumentInfo implements Serializable {
    private final String docNumber;
    private final String docIssuedBy;
    private final Date docIssueDate;

    public DocumentInfo(String docNumber, String docIssuedBy, Date docIssueDate) {
        this.docNumber = docNumber;
        this.docIssuedBy = docIssuedBy;
        this.docIssueDate = docIssueDate;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public String getDocIssuedBy() {
        return docIssuedBy;
    }

    public Date getDocIssueDate() {
        return docIssueDate;
    }
}
