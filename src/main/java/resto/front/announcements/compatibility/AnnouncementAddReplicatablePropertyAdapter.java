/*
 * Adds or removes the boolean "replicatable" flag inside an Announcement's "properties" node when
 * the model is converted. Upgrade creates the node and the flag if they are absent and sets the
 * flag to true. Downgrade deletes only the flag and keeps the properties node.
 */
package resto.front.announcements.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class AnnouncementAddReplicatablePropertyAdapter implements ModelChangeAdapter {
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of("Announcement");
    private static final String CHANGE_ID = "AnnouncementAddReplicatablePropertyAdapter";
    private static final String NEW_PROPERTY = "replicatable";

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
        final XMLValue property = properties.tryCreateProperty(NEW_PROPERTY);
        property.setBooleanValue(true);
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // getProperty expects the properties node to exist on an upgraded entity. Only the flag is
        // removed, so any other children of properties stay in place.
        final XMLValue properties = entity.getProperty("properties");
        properties.tryDeleteProperty(NEW_PROPERTY);
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
