/*
 * Carries the validation messages of a save back to the caller; the no-argument constructor leaves
 * them null.
 */
package resto.back.store.pricelist;

import java.util.List;

import resto.db.DataClass;

@DataClass
public class PriceListSaveResult {
    private final List<String> messages;

    public PriceListSaveResult() {
        this.messages = null;
    }

    public PriceListSaveResult(List<String> messages){
        // Keeps the caller's list itself rather than a copy.
        this.messages = messages;
    }

    public List<String> getMessages() {
        return messages;
    }
}
