/*
 * Both directions always report success. Downgrade drops the property together with whatever
 * sections it held.
 */
package resto.incentive.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * При апгрейде создаёт поле {@link IncentiveProgramRestaurantSectionsAdapter#RESTAURANT_SECTIONS_FIELD}
 * (пустое для программ типа PERSONAL_REVENUE), при даунгрейде удаляет его.
 */
public class IncentiveProgramRestaurantSectionsAdapter implements ModelChangeAdapter {

    public static final Set<String> CLASS = Collections.singleton("IncentiveProgram");
    public static final String ID = "IncentiveProgramRestaurantSectionsAdapter";
    public static final String RESTAURANT_SECTIONS_FIELD = "restaurantSections";
    public static final String INCENTIVE_TYPE_FIELD = "incentiveType";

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
    public boolean upgrade(@NotNull XMLValue incentiveProgram) {
        // The property is created before the type is read, so it exists for every program; only
        // whether it is null depends on the type.
        XMLValue restaurantSections = incentiveProgram.tryCreateProperty(RESTAURANT_SECTIONS_FIELD);
        XMLValue incentiveType = incentiveProgram.tryGetProperty(INCENTIVE_TYPE_FIELD);

        // The type is compared as a string. A missing incentiveType property, or any other value,
        // leaves the new property as created rather than null.
        if (incentiveType != null && "PERSONAL_REVENUE".equals(incentiveType.getStringValue())) {
            restaurantSections.makeNull();
        }

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue incentiveProgram) {
        // Any stored sections are discarded, not converted.
        incentiveProgram.tryDeleteProperty(RESTAURANT_SECTIONS_FIELD);
        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return ID;
    }
}
