/*
 * Embeddable card value that identifies a payer by room number and reports the type key "Hoist".
 * HoistCardTransaction uses the same key as its discriminator, and HoistMapping uses it as its
 * card type.
 */
package resto.front.card_processing.hoist;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

/**
 * Карточка для Hoist: номер комнаты
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class HoistCard implements BaseCard {

    public static final String CARD_TYPE_NAME = "Hoist";

    private String roomNumber;

    /**
     * No-argument constructor for persistence and data-class tooling; it leaves roomNumber null.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected HoistCard() {
    }

    public HoistCard(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    @Override
    public String getCardType() {
        return CARD_TYPE_NAME;
    }
}
