/*
 * Model change adapter for serialized Product entities that converts the franchiseOriginalId of
 * each entry in the containers collection between two forms. Upgrade nulls a franchiseOriginalId
 * that equals the container's own id. Downgrade fills a missing or null franchiseOriginalId with
 * the container's own id. Both return whether any container was touched.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ProductContainerReusedIdAdapter implements ModelChangeAdapter {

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
        boolean changed = false;
        for (XMLValue container : entity.getProperty("containers").getCollectionValue()) {
            XMLValue franchiseOriginalIdProperty = container.tryGetProperty("franchiseOriginalId");
            // A franchiseOriginalId pointing at another container is left alone. For example,
            // container A with franchiseOriginalId A becomes null, while A with B stays B.
            if (franchiseOriginalIdProperty != null && container.getId().equals(franchiseOriginalIdProperty.getGuidValue())) {
                franchiseOriginalIdProperty.makeNull();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        for (XMLValue container : entity.getProperty("containers").getCollectionValue()) {
            XMLValue franchiseOriginalIdProperty = container.tryGetProperty("franchiseOriginalId");
            // Containers with a non-null franchiseOriginalId are skipped, so a second downgrade
            // run changes nothing.
            if (franchiseOriginalIdProperty != null && !franchiseOriginalIdProperty.isNull()) {
                continue;
            }
            // This reverses upgrade: a container whose franchiseOriginalId was nulled gets its own
            // id back.
            container.getOrCreateProperty("franchiseOriginalId", v -> v.setGuidValue(container.getId()));
            changed = true;
        }
        return changed;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "ProductContainerReusedIdAdapter";
    }

}
