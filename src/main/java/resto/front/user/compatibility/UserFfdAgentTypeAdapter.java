/*
 * Upgrades and downgrades the XML form of a User around the ffdAgentType field. On upgrade a
 * missing field is added, taking its value from the user already stored in the database when that
 * user's XML has the field, and otherwise deriving it from the supplier flag in the incoming XML.
 * On downgrade the field is removed if present, and both methods return whether the XML was
 * changed.
 */
package resto.front.user.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.front.User;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер, предназначенный для добавления в XML-представлении сотрудника
 * поля ffdAgentType или инициализации этого поля,
 * если значение в БД null, при апгрейде.
 * При даунгрейде удаляет поле ffdAgentType.
 */
public class UserFfdAgentTypeAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton(User.class.getSimpleName());
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton(User.class.getSimpleName());
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        XMLValue ffdAgentTypeProperty = entity.tryGetProperty("ffdAgentType");
        // A field already present in the incoming XML is left untouched, whatever its value.
        if (ffdAgentTypeProperty != null) {
            // Обновление не нужно, т.к. сотрудник уже содержит данное поле.
            return false;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        User existingUser = em.get(User.class, entity.getId());

        // The field is created before the database lookup, so every path below that returns true
        // has set it on the XML.
        ffdAgentTypeProperty = entity.createProperty("ffdAgentType");

        if (existingUser != null) {
            // The stored user is serialized to XML so its field can be read the same way as the
            // incoming one; if that XML lacks the field, control falls through to the supplier
            // rule below.
            XMLValue existingUserXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(User.class, existingUser));
            XMLValue existingUserFfdAgentTypeProperty = existingUserXmlValue.tryGetProperty("ffdAgentType");

            if (existingUserFfdAgentTypeProperty != null) {
                if (existingUserFfdAgentTypeProperty.isNull()) {
                    ffdAgentTypeProperty.makeNull();
                }
                else {
                    ffdAgentTypeProperty.setStringValue(existingUserFfdAgentTypeProperty.getStringValue());
                }
                return true;
            }
        }

        XMLValue supplierProperty = entity.tryGetProperty("supplier");
        // Missing, null and false supplier values all count as not a supplier; for example
        // supplier=true with no stored value gives COMMISSIONER, while supplier=false gives a null
        // field.
        boolean isSupplier = supplierProperty != null
                && !supplierProperty.isNull()
                && supplierProperty.getBooleanValue();
        if (isSupplier) {
            // Поставщику проставляем COMMISSIONER
            ffdAgentTypeProperty.setStringValue("COMMISSIONER");
        }
        else {
            ffdAgentTypeProperty.makeNull();
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.hasProperty("ffdAgentType")) {
            entity.deleteProperty("ffdAgentType");
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return UserFfdAgentTypeAdapter.class.getSimpleName();
    }
}
