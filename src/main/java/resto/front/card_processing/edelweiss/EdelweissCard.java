/*
 * Embeddable card value identified only by a room number. It reports a fixed type name, which
 * EdelweissCardTransaction also uses as its discriminator and EdelweissMapping as its card type.
 */
package resto.front.card_processing.edelweiss;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;

import resto.db.DataClassEntityField;
import resto.front.card_processing.BaseCard;

@DataClassEntityField
@Embeddable
@AccessType( "field" )
public class EdelweissCard
    implements BaseCard
{
    /**
     * Used as the stored discriminator and mapping key, so changing it detaches existing rows.
     */
    public static final String CARD_TYPE_NAME = "Edelweiss";

    private String roomNumber;

    protected EdelweissCard()
    {
    }

    public EdelweissCard( String roomNumber )
    {
        this.roomNumber = roomNumber;
    }

    public String getRoomNumber()
    {
        return roomNumber;
    }

    @Override
    public String getCardType()
    {
        return CARD_TYPE_NAME;
    }
}
