/*
 * Value object pairing a main RestaurantSection with a mutable set of additional sections for a
 * kitchen type. getAllCookingPlaces merges both into a new set. equals and hashCode both use the
 * main section together with the additional set.
 */
package resto.config;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Updatable;

/**
 * Настройки цехов для типа кухни
 */
@DataClassEntityField
public class CookingPlaceTypeSettings
{
    @NotNull
    @Updatable
    private final RestaurantSection cookingPlace;

    @Updatable
    @NotNull
    private final Set<RestaurantSection> additionalCookingPlaces = new HashSet<RestaurantSection>();

    @ConstructorWithoutArgs
    protected CookingPlaceTypeSettings() {
        // The final field has to be assigned, so it is set to null here, while the additional set
        // starts empty.
        cookingPlace = null;
    }

    public CookingPlaceTypeSettings(@org.jetbrains.annotations.NotNull RestaurantSection cookingPlace)
    {
        this.cookingPlace = cookingPlace;
    }

    @org.jetbrains.annotations.NotNull
    public RestaurantSection getCookingPlace()
    {
        return cookingPlace;
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSection> getAdditionalCookingPlaces()
    {
        // Returns the live set, so callers add or remove additional sections through it.
        return additionalCookingPlaces;
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSection> getAllCookingPlaces()
    {
        // Copies into a new HashSet, so changing the result leaves this object untouched, and a
        // main section also listed as additional appears once: main A with additional {A, B} gives
        // {A, B}.
        final Set<RestaurantSection> result = new HashSet<RestaurantSection>(getAdditionalCookingPlaces());
        result.add(getCookingPlace());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CookingPlaceTypeSettings that = (CookingPlaceTypeSettings) o;
        // Both fields must match, and hashCode combines the same two fields, so equal objects hash
        // alike.
        return cookingPlace.equals(that.cookingPlace) &&
                additionalCookingPlaces.equals(that.additionalCookingPlaces);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cookingPlace, additionalCookingPlaces);
    }

    @Override
    public String toString() {
        return String.format("{cookingPlace: %s, additionalCookingPlaces: %s}", cookingPlace, additionalCookingPlaces);
    }
}
