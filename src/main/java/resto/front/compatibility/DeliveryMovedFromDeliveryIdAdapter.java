/*
 * Converts Delivery XML for the GUID property movedFromDeliveryId. Downgrade removes the property
 * when it is present. Upgrade fills a missing movedFromDeliveryId from local storage: it loads the
 * delivery with the same id through the entity manager, converts it to XML and copies the stored
 * GUID. If the delivery is not stored, or its XML has no such property, the entity is left
 * unchanged and false is returned.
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

/**
 * Адаптер для добавления поля movedFromDeliveryId в шаблон Delivery
 */
public class DeliveryMovedFromDeliveryIdAdapter implements ModelChangeAdapter {
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        if (entity.tryGetProperty("movedFromDeliveryId") == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);

            Delivery existingEntity = em.get(Delivery.class, entity.getId());
            if (existingEntity != null) {
                XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
                XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("movedFromDeliveryId");
                if (existingNewProperty != null) {
                    // createProperty is used because the property was just checked to be absent;
                    // the GUID is copied as it is.
                    entity.createProperty("movedFromDeliveryId").setGuidValue(existingNewProperty.getGuidValue());
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        final XMLValue newProperty = entity.tryGetProperty("movedFromDeliveryId");
        if (newProperty != null) {
            // Removing the property is the whole downgrade, and true tells the caller that the
            // entity changed.
            newProperty.deleteFromParent();
            changed = true;
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DeliveryMovedFromDeliveryIdAdapter";
    }
}
