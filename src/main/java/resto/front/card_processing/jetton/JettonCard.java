/*
 * An embeddable card value that holds a card number; the card type is always "Jetton", whatever
 * the number.
 */
package resto.front.card_processing.jetton;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

/**
 * Карта Jetton: номер карты.
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class JettonCard implements BaseCard {

    /**
     * Тип карты; совпадает с дискриминатором JettonCardTransaction.
     */
    public static final String CARD_TYPE_NAME = "Jetton";

    /**
     * Stored as a string, so leading zeros in a number are kept.
     */
    private String cardNumber;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected JettonCard() {
    }

    /**
     * Does no check; a null or empty number is kept as given.
     */
    public JettonCard(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    @Override
    public String getCardType() {
        return CARD_TYPE_NAME;
    }
}
