/*
 * Converts the XML form of a supplier price list between model versions. Upgrade rewrites each
 * item's concrete class name, and downgrade writes the owning list's id into every item's
 * "priceList" property. Both methods return false and change nothing when the "items" collection
 * property is absent, and return true otherwise.
 */
package resto.back.store.pricelist.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SupplierPriceListItemConcreteClassAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("SupplierPriceList");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("SupplierPriceList");
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue supplierPriceList) {

        List< XMLValue> items = supplierPriceList.tryGetPropertyValue("items", XMLValue::getCollectionValue);
        if (items == null) {
            return false;
        }

        for (XMLValue item : items) {
            item.setConcreteClassName(item.getConcreteClassName("SupplierPriceListItem"));
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue supplierPriceList) {
        final String priceListPropName = "priceList";


        List<XMLValue> items = supplierPriceList.tryGetPropertyValue("items", XMLValue::getCollectionValue);
        if (items == null) {
            return false;
        }

        Guid supplierPriceListId = supplierPriceList.getId();
        for (XMLValue item : items) {
            // The back-reference is written to every item, so after a downgrade each item carries
            // the Guid of its parent list; tryCreateProperty is chained without a null check, so
            // it must yield a property even when the item has none yet.
            item.tryCreateProperty(priceListPropName).setGuidValue(supplierPriceListId);
        }

        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "SupplierPriceListItemConcreteClassAdapter";
    }
}
