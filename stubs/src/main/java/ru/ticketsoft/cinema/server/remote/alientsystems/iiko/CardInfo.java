/*
 * Stand-in for the client library of the Lucky Ticket cinema loyalty server, which no package registry serves.
 * Written from the calls in resto.front.order.discount.lucky_ticket: a small RMI client whose remote
 * objects live on the Lucky Ticket server.
 */
package ru.ticketsoft.cinema.server.remote.alientsystems.iiko;

import java.io.Serializable;
import java.util.Date;

/**
 * What the server tells of an authorized card. A negative credit limit means an unlimited credit.
 */
public class CardInfo implements Serializable {
    private final Card card;
    private final String cardNumber;
    private final Date issueDate;
    private final CardContents cardContents;
    private final CardHolder cardHolder;
    private final boolean deposit;
    private final boolean points;
    private final boolean credit;
    private final float creditLimit;

    public CardInfo(Card card, String cardNumber, Date issueDate, CardContents cardContents, CardHolder cardHolder,
                    boolean deposit, boolean points, boolean credit, float creditLimit) {
        this.card = card;
        this.cardNumber = cardNumber;
        this.issueDate = issueDate;
        this.cardContents = cardContents;
        this.cardHolder = cardHolder;
        this.deposit = deposit;
        this.points = points;
        this.credit = credit;
        this.creditLimit = creditLimit;
    }

    public Card getCard() {
        return card;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public CardContents getCardContents() {
        return cardContents;
    }

    public CardHolder getCardHolder() {
        return cardHolder;
    }

    public boolean hasDeposit() {
        return deposit;
    }

    public boolean hasPoints() {
        return points;
    }

    public boolean hasCredit() {
        return credit;
    }

    public float getCredit() {
        return creditLimit;
    }
}
