/*
 * Model change adapter for serialized Product entities. On upgrade it strips the productFiscalName
 * and productFiscalCode properties from every entry of the barcodes map. Downgrade does nothing
 * and reports no change, so the removed properties are not restored.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ProductBarcodesProductFiscalNameAndCodeRemovedAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Product");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Product");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // The result is true if at least one property was deleted on any barcode. It is false when
        // the product has no barcodes property or no barcode carries either field.
        boolean result = false;
        if (entity.containsProperty("barcodes")) {
            // Only the map values are visited; the keys stay as they are.
            for (XMLValue barcodeXml : entity.getProperty("barcodes").getMapValue().values()) {
                if (barcodeXml.containsProperty("productFiscalName")) {
                    barcodeXml.deleteProperty("productFiscalName");
                    result = true;
                }
                if (barcodeXml.containsProperty("productFiscalCode")) {
                    barcodeXml.deleteProperty("productFiscalCode");
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "ProductBarcodesProductFiscalNameAndCodeRemovedAdapter";
    }
}
