/*
 * Upgrades the XML form of a User so that its external data lives under publicExternalData. An
 * incoming externalData field is renamed, and incoming XML carrying both fields is rejected with
 * an exception. When neither field arrives, the map is copied from the user already stored in the
 * database, if that user's XML has it. Downgrade leaves the XML unchanged and reports no change.
 */
package resto.front.user.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.front.User;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер, предназначенный для переименования поля externalData в publicExternalData
 */
public class UserPublicExternalDataAdapter implements ModelChangeAdapter {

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
    public boolean upgrade(@NotNull final XMLValue entity) {
        boolean changed = false;

        XMLValue externalDataProperty = entity.tryGetProperty("externalData");
        XMLValue publicExternalDataProperty = entity.tryGetProperty("publicExternalData");
        // The check runs before any change, so a rejected entity is left unmodified.
        if (externalDataProperty != null && publicExternalDataProperty != null) {
            // Поля являются взаимоисключающими, но пришла версия содержащая и то и то одновременно
            throw RestoException.format("The mutually exclusive fields: externalData, publicExternalData are both specified for User[%s]:%n%s", entity.getId(), entity);
        }
        // Если пришло старое поле, переименовываем его.
        if (externalDataProperty != null) {
            externalDataProperty.rename("publicExternalData");
            changed = true;
        }

        // Если поля publicExternalData нет, берем значение из БД.
        if (null == entity.tryGetProperty("publicExternalData")) {
            // After a rename the property is found, so the database is read only when neither
            // field came in; with no stored user, or no such field in its XML, the entity stays
            // without it.
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            User existingUser = em.get(User.class, entity.getId());
            if (null != existingUser) {
                XMLValue existingUserXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(User.class, existingUser));
                XMLValue existingPublicExternalDataProperty = existingUserXmlValue.tryGetProperty("publicExternalData");
                if (null != existingPublicExternalDataProperty) {
                    entity.createProperty("publicExternalData").setMapValue(existingPublicExternalDataProperty.getMapValue());
                    changed = true;
                }
            }
        }

        // True if either the rename or the copy happened; for example incoming externalData alone
        // gives true without any database read.
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        // Downgrade never edits the XML, so publicExternalData is not renamed back to
        // externalData.
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return UserPublicExternalDataAdapter.class.getSimpleName();
    }
}
