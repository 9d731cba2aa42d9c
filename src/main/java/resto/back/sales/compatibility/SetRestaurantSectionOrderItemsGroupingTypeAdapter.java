/*
 * Adds a default orderItemsGrouping property to RestaurantSection XML entities on upgrade and
 * removes it on downgrade. Each direction returns whether the entity changed.
 */
package resto.back.sales.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер преобразования модели данных. Добавляет значение по умолчанию свойству {@link RestaurantSection#orderItemsGrouping}.
 * Значение по умолчанию = {@link HierarchicalOrderGrouping#GUESTS}
 */
public class SetRestaurantSectionOrderItemsGroupingTypeAdapter implements ModelChangeAdapter {


    @Override
    public @NotNull String getChangeId() {
        return "SetRestaurantSectionOrderItemsGroupingType";
    }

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
        // An existing value is kept, whatever it is; only an absent property receives the default.
        if (entity.hasProperty("orderItemsGrouping"))
            return false;
        // The default is stored as the text GUESTS.
        entity.createProperty("orderItemsGrouping").setStringValue("GUESTS");
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // The property is deleted whatever its value, so a grouping other than GUESTS is not kept
        // after a downgrade.
        if (entity.hasProperty("orderItemsGrouping")) {
            entity.deleteProperty("orderItemsGrouping");
            return true;
        }
        return false;
    }
}
