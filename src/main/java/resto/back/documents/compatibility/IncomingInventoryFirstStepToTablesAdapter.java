/*
 * Converts stored IncomingInventory XML between two layouts: one with items and disassembled
 * products nested under a firstStep property, and one with them as top-level itemsFirstStep and
 * disassembledProducts. upgrade moves both out of firstStep, stamps each item with the inventory's
 * id, then deletes firstStep. downgrade rebuilds firstStep from the top-level properties, strips
 * each item's inventory link, then deletes the top-level properties. Both directions act on the
 * same class name and return true.
 */
package resto.back.documents.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class IncomingInventoryFirstStepToTablesAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("IncomingInventory");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("IncomingInventory");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue inventory) {
        Guid inventoryId = inventory.getId();
        // Both target properties are created before firstStep is looked up, so an inventory
        // without firstStep still ends up with them.
        XMLValue newItemsFirstStep = inventory.createProperty("itemsFirstStep");
        XMLValue newDisassembledProducts = inventory.createProperty("disassembledProducts");

        XMLValue oldFirstStep = inventory.tryGetProperty("firstStep");
        if (oldFirstStep != null) {
            XMLValue oldItems = oldFirstStep.tryGetProperty("items");
            if (oldItems != null) {
                List<XMLValue> oldItemsList = oldItems.getCollectionValue();
                // Each item is given this inventory's Guid, overwriting any inventory value it
                // already had.
                for (XMLValue item : oldItemsList) {
                    // Old items may lack an inventory property, so it is created when absent.
                    XMLValue itemInventory = item.tryGetProperty("inventory");
                    if (itemInventory == null) {
                        itemInventory = item.createProperty("inventory");
                    }
                    itemInventory.setGuidValue(inventoryId);
                }
                // The same list, now holding the stamped items, becomes the value of the new
                // top-level property.
                newItemsFirstStep.setCollectionValue(oldItemsList);
            }

            XMLValue oldDisassembledProducts = oldFirstStep.tryGetProperty("disassembledProducts");
            if (oldDisassembledProducts != null) {
                // The map is moved as a whole, keys and values unchanged.
                Map<XMLValue, XMLValue> mapValue = oldDisassembledProducts.getMapValue();
                newDisassembledProducts.setMapValue(mapValue);
            }

            // Deleted only after both children have been moved; an inventory without firstStep
            // skips the whole block.
            inventory.deleteProperty("firstStep");
        }

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue inventory) {
        // firstStep and its two children are created first and filled from the top-level
        // properties below.
        XMLValue oldFirstStep = inventory.createProperty("firstStep");
        XMLValue oldItemsFirstStep = oldFirstStep.createProperty("items");
        XMLValue oldDisassembledProducts = oldFirstStep.createProperty("disassembledProducts");

        XMLValue newItemsFirstStep = inventory.getProperty("itemsFirstStep");
        List<XMLValue> items = newItemsFirstStep.getCollectionValue();
        // The inventory links that upgrade adds are removed before the list goes back under
        // firstStep.
        for (XMLValue item : items) {
            item.deleteProperty("inventory");
        }
        oldItemsFirstStep.setCollectionValue(items);
        // Deleted only after its items have been moved, so the list is not lost.
        inventory.deleteProperty("itemsFirstStep");

        XMLValue newDisassembledProducts = inventory.getProperty("disassembledProducts");
        oldDisassembledProducts.setMapValue(newDisassembledProducts.getMapValue());
        // After this only firstStep holds the data, matching the layout that upgrade reads.
        inventory.deleteProperty("disassembledProducts");

        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Change id string that identifies this adapter; it is also its class name.
        return "IncomingInventoryFirstStepToTablesAdapter";
    }
}
