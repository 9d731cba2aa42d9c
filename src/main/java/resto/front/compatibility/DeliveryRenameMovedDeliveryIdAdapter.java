/*
 * Converts serialized Delivery XML between the old property name movedDeliveryId and the new name
 * movedToDeliveryId. Upgrade renames the old element and, if the XML still lacks the new one,
 * fills it from the locally stored Delivery. Downgrade renames the element back. Each method
 * returns true only when it altered the XML.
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

public class DeliveryRenameMovedDeliveryIdAdapter implements ModelChangeAdapter {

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
        // An element under the old name is renamed in place, so its guid value carries over
        // unchanged.
        XMLValue oldProperty = entity.tryGetProperty("movedDeliveryId");
        if (oldProperty != null) {
            oldProperty.rename("movedToDeliveryId");
            result = true;
        }
        // This check runs after the rename, so it only triggers when the incoming XML had neither
        // name. The guid is then taken from the stored Delivery with the same id, serialized to
        // XML, instead of leaving the property absent.
        if (entity.tryGetProperty("movedToDeliveryId") == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Delivery existingEntity = em.get(Delivery.class, entity.getId());
            if (existingEntity != null) {
                XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
                XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("movedToDeliveryId");
                if (existingNewProperty != null) {
                    entity.createProperty("movedToDeliveryId").setGuidValue(existingNewProperty.getGuidValue());
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean result = false;
        XMLValue newProperty = entity.tryGetProperty("movedToDeliveryId");
        if (newProperty != null) {
            // Renaming rather than deleting keeps the value, so a later upgrade of the same XML
            // only renames it again and never needs the database lookup.
            newProperty.rename("movedDeliveryId");
            result = true;
        }
        return result;
    }

    @Override
    public @NotNull String getChangeId() {
        return "DeliveryRenameMovedDeliveryIdAdapter";
    }
}
