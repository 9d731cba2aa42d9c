/*
 * Upgrade-only adapter for ItemSaleEvent XML that rewrites the deletedWithWriteoff property from
 * boolean text into the name of a DishDeletionStatus constant, keeping the same property node.
 * Downgrade is not supported.
 */
package resto.back.sales.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.DishDeletionStatus;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Преобразует старый тип поля удаления блюда.
 * Старое поле deletedWithWriteoff(boolean)
 * Новое поле deletedWithWriteoff(enum type)
 */
public class DishDeletedWithWriteoffAdapter implements ModelChangeAdapter {

    public static final String ID = "DishDeletedWithWriteoffAdapter";

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ItemSaleEvent");
    }

    @Override
    @NotNull
    public String getChangeId() {
        return ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue itemSaleEvent) {
        XMLValue deletedWithWriteoffProperty = itemSaleEvent.tryGetProperty("deletedWithWriteoff");
        // With a missing or null property there is no old value to convert, so nothing is written
        // and false reports no change.
        if (deletedWithWriteoffProperty == null  || deletedWithWriteoffProperty.isNull()) {
            return false;
        }

        DishDeletionStatus newValue;
        String deletedWuthwriteoffValue = deletedWithWriteoffProperty.getStringValue();
        // Boolean.valueOf is true only for "true" in any letter case; "false", any other text and
        // null all give DELETED_WITHOUT_WRITEOFF, so the method expects the property to still hold
        // the old boolean text.
        if (Boolean.valueOf(deletedWuthwriteoffValue)) {
            newValue = DishDeletionStatus.DELETED_WITH_WRITEOFF;
        } else {
            newValue = DishDeletionStatus.DELETED_WITHOUT_WRITEOFF;
        }

        // The enum name replaces the text in the same node, e.g. "true" becomes
        // "DELETED_WITH_WRITEOFF".
        deletedWithWriteoffProperty.setStringValue(newValue.name());
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
