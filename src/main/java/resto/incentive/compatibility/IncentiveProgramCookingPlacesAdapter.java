/*
 * Converts stored IncentiveProgram XML between a single cookingPlace property and a cookingPlaces
 * collection. Upgrade always succeeds: it removes the old property and creates the new one,
 * wrapping a present old value as a one-element collection. Downgrade succeeds only when exactly
 * one cooking place can be chosen. That is either the sole entry of the collection or, if the
 * collection is null, the sole not-deleted CookingPlaceType in the database. Otherwise downgrade
 * returns false and leaves the XML unchanged.
 */
package resto.incentive.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class IncentiveProgramCookingPlacesAdapter implements ModelChangeAdapter {

    public static final Set<String> CLASS = Collections.singleton("IncentiveProgram");
    public static final String ID = "IncentiveProgramCookingPlacesAdapter";
    public static final String OLD_FIELD = "cookingPlace";
    public static final String NEW_FIELD = "cookingPlaces";

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    @NotNull
    public String getChangeId() { return ID; }

    @Override
    public boolean upgrade(@NotNull XMLValue incentiveProgram) {
        XMLValue cookingPlace = incentiveProgram.tryGetProperty(OLD_FIELD);
        // When the old value is missing or null, the new property is created but no collection
        // value is set on it.
        if(cookingPlace == null || cookingPlace.isNull()) {
            incentiveProgram.tryDeleteProperty(OLD_FIELD);
            incentiveProgram.tryCreateProperty(NEW_FIELD);
        } else {
            String value = cookingPlace.getStringValue();
            // The old value's string is parsed as inner XML under the old field name, so it can
            // become the collection's single element.
            XMLValue xmlValue = XMLValue.fromInnerXml(value, OLD_FIELD);
            incentiveProgram.tryDeleteProperty(OLD_FIELD);
            XMLValue cookingPlaces = incentiveProgram.tryCreateProperty(NEW_FIELD);
            cookingPlaces.setCollectionValue(Collections.singleton(xmlValue));
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue incentiveProgram) {
        XMLValue cookingPlaceTypes = incentiveProgram.tryGetProperty(NEW_FIELD);
        // A program with no cookingPlaces property at all cannot be downgraded.
        if (cookingPlaceTypes == null) {
            return false;
        }
        if (cookingPlaceTypes.isNull()) {
            // A null collection maps to one old value only when exactly one active type exists;
            // for example, two active types give false.
            final List<CookingPlaceType> activeCookingPlaceTypes = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(CookingPlaceType.class);
            if (activeCookingPlaceTypes.size() == 1) {
                final Guid onlyCookingPlaceId = activeCookingPlaceTypes.get(0).getId();
                downgradeCookingPlaceProperty(incentiveProgram, onlyCookingPlaceId);
                return true;
            }
        } else {
            // With zero entries, or with two or more, there is no single value, so downgrade
            // fails.
            if (cookingPlaceTypes.getCollectionValue().size() == 1) {
                final Guid onlyCookingPlaceId = cookingPlaceTypes.getCollectionValue().get(0).getGuidValue();
                downgradeCookingPlaceProperty(incentiveProgram, onlyCookingPlaceId);
                return true;
            }
        }
        return false;
    }

    private void downgradeCookingPlaceProperty(XMLValue incentiveProgram, Guid onlyCookingPlaceId) {
        // Replaces the collection with the old property, which holds the chosen id.
        incentiveProgram.tryDeleteProperty(NEW_FIELD);
        incentiveProgram.tryCreateProperty(OLD_FIELD).setGuidValue(onlyCookingPlaceId);
    }
}
