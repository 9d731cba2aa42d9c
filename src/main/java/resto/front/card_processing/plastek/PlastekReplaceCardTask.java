/*
 * Request to swap the card identified by cardNumber for newCard on a given device, with
 * PlastekReplaceCardResult as its reply type. The old card is referenced only by its number
 * string, while the new card is a full PlastekCard.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekReplaceCardTask extends PlastekTask<PlastekReplaceCardResult> {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekReplaceCardTask() {
    }

    public PlastekReplaceCardTask(Guid deviceId, PlastekTerminalSettings terminalSettings,
                                  String cardNumber,
                                  PlastekCard newCard) {
        super(deviceId, terminalSettings);
        this.cardNumber = cardNumber;
        this.newCard = newCard;
    }

    // номер заменяемой карты
    private String cardNumber;

    public String getCardNumber() {
        return cardNumber;
    }

    // новая карта
    private PlastekCard newCard;

    public PlastekCard getNewCard() {
        return newCard;
    }
}
