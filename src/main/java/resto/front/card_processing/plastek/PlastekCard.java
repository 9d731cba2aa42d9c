/*
 * Describes a Plastek card as a number, a pin and an integer type, embeddable into a transaction
 * row with field access. The text form joins the three parts with '=', the same shape the card
 * factory reads from a magnetic track, and that text also serves as the card's track.
 */
package resto.front.card_processing.plastek;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;

import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

@DataClassEntityField
@Embeddable
@AccessType("field")
public class PlastekCard implements BaseCard {

    public static final String CARD_TYPE_NAME = "Plastek";

    private String number;
    private String pin;
    /**
     * Boxed so a stored row may hold no type; the constructor always sets one.
     */
    private Integer type;

    protected PlastekCard() {
    }

    public PlastekCard(String number, String pin, int type) {
        this.number = number;
        this.pin = pin;
        this.type = type;
    }

    /**
     * Возвращает тип данных карты.
     *
     * @return тип данных карты
     */
    @Override
    public String getCardType() {
        return CARD_TYPE_NAME;
    }

    public String getNumber() {
        return number;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Возвращает строку, однозначно описывающую карту.
     *
     * @return строка с описанием карты
     */
    public String getTrack() {
        // Example: number 123456789012, pin 000111 and type 3 give "123456789012=000111=3".
        return toString();
    }

    @Override
    public String toString() {
        // A null part prints as "null", since string concatenation turns null into that text.
        return number + '=' + pin + '=' + type;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
