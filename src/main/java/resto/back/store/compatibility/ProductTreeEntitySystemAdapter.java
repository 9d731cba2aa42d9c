package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер атрибута {@code system} системных продуктов и групп продуктов.
 *
 * Используется при логической репликации:
 *  * при повышении версии проставляет {@code system = true} предопределенным сущностям
 *  * при понижении версии удаляет атрибут {@code system}
 */
public class ProductTreeEntitySystemAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASSES = Sets.newHashSet("Product", "ProductGroup");

    /**
     * Only these three predefined ids get system = true on upgrade; any other Product or
     * ProductGroup is left untouched.
     */
    private static final List<Guid> PREDEFINED_PRODUCT_TREE_ENTITY_IDS = Arrays.asList(
            PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId(),
            PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId(),
            PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId()
    );

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        final Guid entityId = entity.getId();

        // установка флага system для предопределенных сущностей
        if (PREDEFINED_PRODUCT_TREE_ENTITY_IDS.contains(entityId)) {
            // getOrCreateProperty means an existing system property is overwritten to true rather
            // than duplicated.
            entity.getOrCreateProperty("system", p -> p.setBooleanValue(true));
            // Returns true for every predefined id, even when system was already true.
            return true;
        }

        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Downgrade strips system from every Product and ProductGroup, not only predefined ones,
        // because the older model has no such attribute.
        return entity.tryDeleteProperty("system");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ProductTreeEntitySystemAdapter";
    }
}
