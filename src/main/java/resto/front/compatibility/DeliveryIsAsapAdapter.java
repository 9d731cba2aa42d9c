/*
 * Converts Delivery XML for the boolean isAsap property. Downgrade deletes isAsap when it is
 * present. Upgrade fills a missing isAsap from local storage: it loads the delivery with the same
 * id through the entity manager, converts it to XML and copies that stored value. A delivery that
 * is not stored, or whose XML lacks the property, is left unchanged.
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
 * Адаптер для добавления поля isAsap в шаблон Delivery
 */
public class DeliveryIsAsapAdapter implements ModelChangeAdapter {
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        // An isAsap already present in the incoming XML is kept and is never overwritten by the
        // stored value.
        if (entity.tryGetProperty("isAsap") == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);

            Delivery existingEntity = em.get(Delivery.class, entity.getId());
            if (existingEntity != null) {
                // The stored delivery is read through its XML form, so the property is looked up
                // the same way as on the incoming entity.
                XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
                XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("isAsap");
                if (existingNewProperty != null) {
                    entity.createProperty("isAsap").setBooleanValue(existingNewProperty.getBooleanValue());
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        final XMLValue newProperty = entity.tryGetProperty("isAsap");
        if (newProperty != null) {
            newProperty.deleteFromParent();
            changed = true;
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DeliveryIsAsapAdapter";
    }
}
