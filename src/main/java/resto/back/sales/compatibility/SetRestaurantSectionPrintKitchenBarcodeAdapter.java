/*
 * Converts a RestaurantSection XML entity between a boolean kitchen-cheque barcode flag and a text
 * barcode type. upgrade replaces the flag with the type, and downgrade replaces the type with the
 * flag. Each returns true only when it changed the entity.
 */
package resto.back.sales.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер преобразования модели данных. Переносит данные свойства {@link RestaurantSection#printKitchenChequeBarcode} в свойство {@link RestaurantSection#printKitchenBarcodeType}.
 */
public class SetRestaurantSectionPrintKitchenBarcodeAdapter implements ModelChangeAdapter {


    @Override
    public @NotNull String getChangeId() {
        return "SetRestaurantSectionPrintKitchenBarcodeAdapter";
    }

    /**
     * Both getters return this same one-element set, limiting the adapter to RestaurantSection
     * entities.
     */
    private static final Set<String> CLASS = Sets.newHashSet("RestaurantSection");

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // If the entity already has the new property, the upgrade is skipped, so running it again
        // changes nothing.
        if (entity.hasProperty("printKitchenBarcodeType"))
            return false;
        if (entity.hasProperty("printKitchenChequeBarcode")) {
            boolean printKitchenChequeBarcode = entity.getProperty("printKitchenChequeBarcode").getBooleanValue();
            // For example, true becomes PER_DISH and false becomes NEVER. The old flag is then
            // deleted.
            entity.createProperty("printKitchenBarcodeType").setStringValue(printKitchenChequeBarcode ? "PER_DISH" : "NEVER");
            entity.deleteProperty("printKitchenChequeBarcode");
            return true;
        }
        // With neither property present, the entity is reported as unchanged.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // If the old flag is already present, the entity is left as it is.
        if (entity.hasProperty("printKitchenChequeBarcode"))
            return false;
        if (entity.hasProperty("printKitchenBarcodeType")) {
            String printKitchenBarcodeType = entity.getProperty("printKitchenBarcodeType").getStringValue();
            // NEVER or a null value gives false; PER_DISH or any other value gives true.
            entity.createProperty("printKitchenChequeBarcode").setBooleanValue(printKitchenBarcodeType != null && !printKitchenBarcodeType.equals("NEVER"));
            entity.deleteProperty("printKitchenBarcodeType");
            return true;
        }
        return false;
    }
}
