/*
 * Keeps serialized Delivery XML compatible across model versions for the packedTime property.
 * Downgrade removes the property and upgrade puts it back from the locally stored Delivery, and
 * each method reports whether it changed the XML. getChangeId names this change for the
 * replication conversion layer.
 */
package resto.front.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.front.delivery.Delivery;
import resto.replication.conversion.ModelChangeAdapter;

public class DeliveryPackedTimeAdapter implements ModelChangeAdapter {

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean result = false;
        if (entity.tryGetProperty("packedTime") == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Delivery existingEntity = em.get(Delivery.class, entity.getId());
            if (existingEntity != null) {
                XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
                XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("packedTime");
                if (existingNewProperty != null) {
                    entity.createProperty("packedTime").setDateValue(existingNewProperty.getDateValue());
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean result = false;
        XMLValue newProperty = entity.tryGetProperty("packedTime");
        if (newProperty != null) {
            // The element is removed rather than cleared, so the downgraded XML does not carry the
            // property at all.
            newProperty.deleteFromParent();
            result = true;
        }
        return result;
    }

    @Override
    public @NotNull String getChangeId() {
        return "DeliveryPackedTimeAdapter";
    }
}
