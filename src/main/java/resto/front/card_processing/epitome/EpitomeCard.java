/*
 * Embeddable card value that identifies a payer by an account number and reports the constant type
 * key below, which EpitomeCardTransaction and EpitomeMapping also use as their card type.
 */
package resto.front.card_processing.epitome;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;

import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

/**
 * Эпитом карточка: номер счёта
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class EpitomeCard implements BaseCard {

    public static final String CARD_TYPE_NAME = "Epitome";

    private String accountNumber;

    /**
     * No-argument constructor for the persistence layer; it leaves accountNumber null until field
     * access fills it.
     */
    protected EpitomeCard() {
    }

    public EpitomeCard(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    @Override
    public String getCardType() {
        return CARD_TYPE_NAME;
    }
}
