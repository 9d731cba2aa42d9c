/*
 * JPA entity for a card transaction stored under discriminator value HRS in the CardTransaction
 * hierarchy. It adds a guest name, a guest identifier and a room number to the base fields.
 * Hibernate reads and writes the fields directly, and only the public constructor sets the three
 * extra values.
 */
package resto.front.card_processing.hrs;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("HRS")
public class HrsCardTransaction extends CardTransaction {

    @NotNull
    private String guestName;

    @NotNull
    private String guestHrsIdentifier;

    @NotNull
    private String roomNumber;

    @ConstructorWithoutArgs
    protected HrsCardTransaction() {
        guestName = null;
        guestHrsIdentifier = null;
        roomNumber = null;
    }

    public HrsCardTransaction(
            @NotNull Guid id,
            @NotNull Guid orderId,
            PaymentSystem paymentSystem,
            CardTransactionType transactionType,
            Date date,
            BigDecimal sum,
            @NotNull String guestName,
            @NotNull String guestHrsIdentifier,
            @NotNull String roomNumber) {
        // The base fields are set first by CardTransaction. The guest and room values are then
        // stored as given, with no checks.
        super(id, orderId, paymentSystem, transactionType, date, sum);
        this.guestName = guestName;
        this.guestHrsIdentifier = guestHrsIdentifier;
        this.roomNumber = roomNumber;
    }

    @NotNull
    public String getGuestName() {
        return guestName;
    }

    @NotNull
    public String getGuestHrsIdentifier() {
        return guestHrsIdentifier;
    }

    @NotNull
    public String getRoomNumber() {
        return roomNumber;
    }

}
