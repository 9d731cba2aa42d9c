/*
 * Request body for a charge, made of the room card and a list of transactions. HoistDriver.payOut
 * adds exactly one entry to the list before the body is serialized.
 */
package resto.front.card_processing.hoist;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public class HoistRequestArgs {

    private HoistCard hoistCard;

    @NotNull
    private List<HoistTransaction> transactions;

    /**
     * Both constructors create the list, so even an instance built without a card has an empty
     * list rather than null.
     */
    protected HoistRequestArgs() {
        transactions = new ArrayList<>();
    }

    public HoistRequestArgs(HoistCard hoistCard) {
        transactions = new ArrayList<>();
        this.hoistCard = hoistCard;
    }

    public HoistCard getCardInfo() {
        return hoistCard;
    }

    /**
     * Returns the stored list itself; callers add entries to it directly.
     */
    public List<HoistTransaction> getTransactions() {
        return transactions;
    }
}
