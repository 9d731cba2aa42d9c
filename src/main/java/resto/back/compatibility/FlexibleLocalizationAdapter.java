/*
 * Converts localizable fields of replicated entities in XML form between a plain string and a
 * LocalizableValue structure with customValue, currentResourceId and defaultResourceId children.
 * Upgrade first renames a legacy field to name for classes in the old-names map, then rebuilds
 * each field. It reads the matching field of the locally stored entity by reflection to fill the
 * resource ids. Downgrade reverses this: it resolves a current resource id to its message text,
 * then restores the legacy field name. Both cover name for classes in NPE_NAMES and each custom
 * field listed for the entity's class.
 */
package resto.back.compatibility;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v4_1.flexible_localization.UpgradeData;
import resto.localization.LocalizationUtil;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.reflect.ReflectionUtil;

/**
 * Адаптер для преобразования локализуемых полей. Старая строка превращается в {@code LocalizableValue}
 */
public class FlexibleLocalizationAdapter implements ModelChangeAdapter {

    private static final String ID = "FlexibleLocalizationAdapter";

    private static final String CURRENT_RESOURCE_ID = "currentResourceId";
    private static final String DEFAULT_RESOURCE_ID = "defaultResourceId";

    /**
     * Union of the classes that localize name and every class named in the custom field map,
     * returned as both the upgradeable and the downgradeable set.
     */
    private static final Set<String> UPGRADEABLE_CLASSES = new HashSet<>(Sets.union(
            UpgradeData.NPE_NAMES,
            Sets.newHashSet(UpgradeData.CUSTOM_LOCALIZABLE_FIELD_MAP.values())
    ));

    private final EntityManager em;

    public FlexibleLocalizationAdapter(EntityManager em) {
        this.em = em;
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return UPGRADEABLE_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return UPGRADEABLE_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean changed = false;

        // This may be null when the entity is not stored locally, and then getTranslation and
        // getResourceId both give null.
        PersistedEntity existingEntity = em.get(PersistedEntity.class, entity.getId());
        String concreteClassName = entity.getConcreteClassName();

        if (UpgradeData.NPE_NAMES.contains(concreteClassName)) {
            // The legacy field is renamed before the name field is upgraded, so upgradeField then
            // finds the old string under name.
            if (UpgradeData.OLD_NAMES_MAP.containsKey(concreteClassName)) {
                String oldFieldName = UpgradeData.OLD_NAMES_MAP.get(concreteClassName);
                XMLValue oldProperty = entity.tryGetProperty(oldFieldName);
                if (oldProperty != null) {
                    oldProperty.rename("name");
                    changed = true;
                }
            }

            // The |= keeps changed true when only the rename happened.
            changed |= upgradeField(entity, existingEntity, "name");
        }

        // A class can be listed under several field names, and each matching field is upgraded on
        // its own.
        for (Map.Entry<String, Collection<String>> entry : UpgradeData.CUSTOM_LOCALIZABLE_FIELD_MAP.asMap().entrySet()) {
            String fieldName = entry.getKey();
            Collection<String> classNames = entry.getValue();

            if (classNames.contains(concreteClassName)) {
                changed |= upgradeField(entity, existingEntity, fieldName);
            }
        }

        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;

        String concreteClassName = entity.getConcreteClassName();

        if (UpgradeData.NPE_NAMES.contains(concreteClassName)) {
            // This mirrors upgrade in reverse order: name is flattened to a string first, then
            // renamed back to the legacy field.
            changed = downgradeField(entity, "name");

            if (UpgradeData.OLD_NAMES_MAP.containsKey(concreteClassName)) {
                String oldFieldName = UpgradeData.OLD_NAMES_MAP.get(concreteClassName);
                XMLValue oldProperty = entity.tryGetProperty("name");
                if (oldProperty != null) {
                    oldProperty.rename(oldFieldName);
                    changed |= true;
                }
            }
        }

        for (Map.Entry<String, Collection<String>> entry : UpgradeData.CUSTOM_LOCALIZABLE_FIELD_MAP.asMap().entrySet()) {
            String fieldName = entry.getKey();
            Collection<String> classNames = entry.getValue();

            if (classNames.contains(concreteClassName)) {
                changed |= downgradeField(entity, fieldName);
            }
        }

        return changed;
    }

    /**
     * Returns false when the entity lacks the property. Otherwise the old string becomes
     * customValue, and defaultResourceId is always written. currentResourceId is added only when
     * the string equals the text the stored entity currently shows. For example, old value "Soup"
     * and stored getValue "Soup" give a resource link, while "Soup!" stays custom text only.
     */
    private boolean upgradeField(XMLValue entity, @Nullable PersistedEntity existingEntity, String fieldName) {
        // Проверяем на null - если свойства нет, обновлять нечего
        XMLValue nameProperty = entity.tryGetProperty(fieldName);

        if (nameProperty != null) {
            String currentTranslation = getTranslation(existingEntity, fieldName);

            // Предполагаем, что старая строка не может быть null
            String value = Objects.requireNonNull(nameProperty.getStringValue());

            // The property is deleted and recreated so that it can carry the LocalizableValue
            // class name and child properties instead of a string value.
            entity.deleteProperty(fieldName);

            XMLValue property = entity.createProperty(fieldName);
            property.setConcreteClassName("LocalizableValue");

            property.createProperty("customValue").setStringValue(value);

            // Calling equals on the non-null value handles a null translation, which is what a
            // missing local entity gives.
            if (value.equals(currentTranslation)) {
                XMLValue currentResourceProperty = property.createProperty(CURRENT_RESOURCE_ID);
                currentResourceProperty.setStringValue(getResourceId(existingEntity, fieldName, CURRENT_RESOURCE_ID));
            }

            XMLValue defaultResourceProperty = property.createProperty(DEFAULT_RESOURCE_ID);
            defaultResourceProperty.setStringValue(getResourceId(existingEntity, fieldName, DEFAULT_RESOURCE_ID));

            return true;
        }

        return false;
    }

    private boolean downgradeField(XMLValue entity, String fieldName) {
        XMLValue property = entity.tryGetProperty(fieldName);

        if (property != null) {
            String customValue = property.getProperty("customValue").getStringValue();
            String currentResourceId = property.getProperty(CURRENT_RESOURCE_ID).getStringValue();

            String translation;
            // The message for a current resource id wins over customValue, and customValue must be
            // non-null when no current resource id is set.
            if (currentResourceId != null) {
                translation = LocalizationUtil.getMessage(currentResourceId);
            } else {
                translation = Objects.requireNonNull(customValue);
            }

            entity.deleteProperty(fieldName);

            property = entity.createProperty(fieldName);
            property.setStringValue(translation);

            return true;
        }

        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    /**
     * Reads the field from the stored entity by reflection and calls getValue on it, giving its
     * current text. Returns null when the entity or the field value is absent.
     */
    @Nullable
    private String getTranslation(@Nullable PersistedEntity existingEntity, @NotNull String fieldName) {
        if (existingEntity != null) {
            Object localizableValue = ReflectionUtil.getFieldByReflection(existingEntity, fieldName);
            if (localizableValue != null) {
                return (String) ReflectionUtil.callMethodByReflection(localizableValue, "getValue");
            }
        }

        return null;
    }

    /**
     * Reads the named resource id field, either current or default, from the stored entity's
     * localizable value by reflection. Returns null when the entity or the field value is absent.
     */
    @Nullable
    private String getResourceId(@Nullable PersistedEntity existingEntity, @NotNull String fieldName, @NotNull String property) {
        if (existingEntity != null) {
            Object localizableValue = ReflectionUtil.getFieldByReflection(existingEntity, fieldName);
            if (localizableValue != null) {
                return (String) ReflectionUtil.getFieldByReflection(localizableValue, property);
            }
        }

        return null;
    }
}
