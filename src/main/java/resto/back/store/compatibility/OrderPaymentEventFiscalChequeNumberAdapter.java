/*
 * Converts OrderPaymentEvent XML from a single fiscalChequeNumber property to a
 * fiscalChequeNumbers collection on upgrade. Downgrade changes nothing.
 */
package resto.back.store.compatibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class OrderPaymentEventFiscalChequeNumberAdapter implements ModelChangeAdapter {
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // This is created before the old property is read, so the collection exists even when
        // there is nothing to move.
        XMLValue propFiscalChequeNumbers = entity.tryCreateProperty("fiscalChequeNumbers");

        XMLValue propFiscalChequeNumber = entity.tryGetProperty("fiscalChequeNumber");
        List <XMLValue> elements = new ArrayList<>(1);
        // An absent or null old value gives an empty collection instead of one with a null
        // element.
        if (propFiscalChequeNumber != null && !propFiscalChequeNumber.isNull()) {
            elements.add(propFiscalChequeNumber);
        }
        propFiscalChequeNumbers.setCollectionValue(elements);

        // The old property is removed after its value has been moved, so only the collection
        // remains.
        entity.tryDeleteProperty("fiscalChequeNumber");
        // Reports a change on every call, even when the collection stays empty.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Older-format peers receive the collection unchanged.
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "OrderPaymentEventFiscalChequeNumberAdapter";
    }
}
