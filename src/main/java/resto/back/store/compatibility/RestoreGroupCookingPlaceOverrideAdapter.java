package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер, восстанавливающий поле cookingPlaceOverride входящей группы
 * из существующей в БД группы, если во входящих данных этого поля нет.
 */
public class RestoreGroupCookingPlaceOverrideAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Group");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Group");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue incomingGroup) {
        // если cookingPlaceOverride уже есть, просто выходим
        if (incomingGroup.hasProperty("cookingPlaceOverride")) {
            return false;
        }

        // иначе получаем текущую группу в бд
        final Guid id = incomingGroup.getId();
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The lookup goes by the incoming id. A group that has no match is treated as new and gets
        // no override.
        Group existingGroup = entityManager.get(Group.class, id);

        if (existingGroup == null) {
            // группы нет - восстанавливать нечего
            return false;
        }

        // сериализуем ее полностью
        XMLConverter converter = XMLConverter.INSTANCE;
        // The whole stored group is serialized to get the property in the same XML form as the
        // incoming data.
        String xml = converter.getXml(Group.class, existingGroup);
        XMLValue existingGroupXmlValue = XMLValue.fromOuterXml(xml);

        // извлекаем ветку cookingPlaceOverride
        XMLValue existingPropertyValue = existingGroupXmlValue.getProperty("cookingPlaceOverride");

        // создаем пустую ветку, куда перенесем полученную
        XMLValue newProperty = incomingGroup.createProperty("cookingPlaceOverride");
        // Only the map value is copied into a fresh property, so the incoming group gets a copy
        // instead of the node that belongs to the other tree.
        newProperty.setMapValue(existingPropertyValue.getMapValue());

        return true;
    }

    /**
     * Downgrade never changes anything, so older versions receive the group exactly as it is.
     */
    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // не трогаем
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "RestoreGroupCookingPlaceOverrideAdapter";
    }
}
