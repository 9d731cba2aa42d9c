/*
 * Converts the cooking-place map of Group and RestaurantSection entities between two XML shapes
 * during replication. In the old shape each map value is a bare cooking-place GUID. In the new
 * shape each value is a node holding a cookingPlace property and an additionalCookingPlaces
 * property. getCookingPlaceMapTagName picks the property that holds the map for each class. Both
 * upgrade and downgrade return false when the entity is not in the shape they convert from, and
 * the same class set is offered for both directions.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

public class AddCookingPlaceTypeSettingsAdapter implements ModelChangeAdapter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Shared by both directions. The names here must match the cases in getCookingPlaceMapTagName,
     * or the tag name comes back null and the entity is skipped.
     */
    private static final Set<String> CLASSES = Sets.newHashSet("Group", "RestaurantSection");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Null for any class other than Group or RestaurantSection, and then nothing is converted.
        String tagName = getCookingPlaceMapTagName(entity);
        if (tagName == null) return false;

        XMLValue oldCookingPlaceMap = entity.getProperty(tagName);
        // Built on the side and swapped in only after the loop, so an early return leaves the
        // stored map as it was.
        Map<XMLValue, XMLValue> newCookingPlaceMap = new HashMap<>();

        // An empty map has nothing to convert, so no change is reported.
        if (oldCookingPlaceMap.getMapValue().isEmpty()) return false;

        for (Map.Entry<XMLValue,XMLValue> entry : oldCookingPlaceMap.getMapValue().entrySet()) {
            XMLValue value = entry.getValue();
            // A value that already has a cookingPlace child is in the new shape, and one such
            // entry makes the whole map count as already upgraded.
            XMLValue oldNewFormat = value.tryGetProperty("cookingPlace");
            if (oldNewFormat != null) {
                // миграция идёт от состояния "до", если объект находится в формате "после",
                // то ничего не делаем
                return false;
            }

            Guid cookingPlaceId = value.getGuidValue();
            // Entries with no GUID are logged and left out of the new map, so the upgraded map can
            // be shorter than the old one.
            if (cookingPlaceId == null) {
                LOG.warn.format("Removing wrong entry from %s[%s].%s: cookingPlaceType=%s, cookingPlace=null",
                        entity.getConcreteClassName(), entity.getId(), tagName, entry.getKey().getGuidValue());
                continue;
            }

            // For key K mapped to GUID G, the new value under K is v, with cookingPlace = G and an
            // empty additionalCookingPlaces.
            XMLValue newValue = XMLValue.newEmptyValue("v");
            XMLValue cookingPlace = newValue.createProperty("cookingPlace");
            cookingPlace.setGuidValue(cookingPlaceId);
            newValue.createProperty("additionalCookingPlaces"); // просто пустой список
            newCookingPlaceMap.put(entry.getKey(), newValue);
        }

        oldCookingPlaceMap.setMapValue(newCookingPlaceMap);

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        String tagName = getCookingPlaceMapTagName(entity);
        XMLValue defaultCookingPlaceMap = entity.getProperty(tagName);

        if (tagName == null) return false;

        for (Map.Entry<XMLValue,XMLValue> entry : defaultCookingPlaceMap.getMapValue().entrySet()) {
            XMLValue value = entry.getValue();
            // An entry without a cookingPlace child means the map is not in the new shape, so the
            // downgrade stops and reports no change.
            XMLValue oldFormatValue = value.tryGetProperty("cookingPlace");
            if (oldFormatValue == null) {
                // aдаптер отвечает за понижение записи до прошлой версии,
                // если текущая версия записи не подходит под миграцию, то -
                // ничего не делаем
                return false;
            }

            Guid cookingPlaceId = oldFormatValue.getGuidValue();

            // Values are rewritten in place. Clearing first drops every child property, including
            // additionalCookingPlaces, before the bare GUID is stored.
            value.clearValue();
            value.setGuidValue(cookingPlaceId);
        }

        return true;
    }

    @Nullable
    private String getCookingPlaceMapTagName(@NotNull XMLValue entity) {
        switch (entity.getConcreteClassName()) {
            case "Group":
                return "defaultCookingPlaceMap";
            case "RestaurantSection":
                return "cookingPlaceMap";
            default:
                return null;
        }
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "AddCookingPlaceTypeSettingsAdapter";
    }
}
