/*
 * Moves seven Announcement fields between the entity root and a nested "properties" node when the
 * model is converted. Upgrade creates the properties node and moves the listed fields into it.
 * Downgrade moves them back to the root and then deletes the node. Both directions share
 * tryMoveProperty, which writes a field's value at the target and then deletes it from the source.
 */
package resto.front.announcements.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class AnnouncementPropertiesAdapter implements ModelChangeAdapter {
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of("Announcement");
    private static final String CHANGE_ID = "AnnouncementPropertiesAdapter";
    /**
     * These names must match the XML property names in both layouts. A name that is absent from
     * the source is skipped, so entities with only some of these fields still convert.
     */
    private static final String[] PROPERTIES_TO_MOVE = {
            "priority",
            "visibleInFront",
            "visibleInOffice",
            "dateVisible",
            "departments",
            "roles",
            "users",
    };

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        final XMLValue properties = entity.tryCreateProperty("properties");
        for (final String propertyName : PROPERTIES_TO_MOVE) {
            tryMoveProperty(entity, properties, propertyName);
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        final XMLValue properties = entity.getProperty("properties");
        for (final String propertyName : PROPERTIES_TO_MOVE) {
            tryMoveProperty(properties, entity, propertyName);
        }
        // The node is deleted after the listed fields have moved out, so any child that is not in
        // the list is lost with it.
        entity.tryDeleteProperty("properties");
        return true;
    }

    /**
     * getOrCreateProperty reuses a target property that already exists, so a value already at the
     * target is overwritten rather than duplicated.
     */
    private static void tryMoveProperty(@NotNull XMLValue source, @NotNull XMLValue target, @NotNull String name) {
        final XMLValue value = source.tryGetProperty(name);
        if (value != null) {
            // Atomic values move in their string form. Non-atomic values move as their list of
            // children.
            if (value.isAtomic()) {
                target.getOrCreateProperty(name).setStringValue(value.getStringValue());
            } else {
                List<XMLValue> children = value.getCollectionValue();
                target.getOrCreateProperty(name).setCollectionValue(children);
            }
            // The source property is removed only after the target has been written.
            source.tryDeleteProperty(name);
        }
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
