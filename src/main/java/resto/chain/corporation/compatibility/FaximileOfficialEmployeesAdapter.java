/*
 * Converts the XML of a legal entity between a role-keyed officialEmployees map and separate
 * per-role name properties. Upgrade delegates to FaximileJurPersonUpgrade. Downgrade collects
 * role-to-name pairs, writes each mapped property from those pairs and then removes the map.
 * CHANGE_ID also identifies the matching replication processor.
 */
package resto.chain.corporation.compatibility;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v1_5.FaximileJurPersonUpgrade;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер для изменения структуры офф лица.
 */
public class FaximileOfficialEmployeesAdapter implements ModelChangeAdapter {

    private static final Set<String> SUPPORTED_CLASSES = Collections.singleton("JurPerson");
    static final String CHANGE_ID = "FaximileOfficialEmployeesAdapter";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return SUPPORTED_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return SUPPORTED_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue jurPerson) {
        FaximileJurPersonUpgrade.upgradeJurPerson(jurPerson);
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue jurPerson) {
        final Map<XMLValue, XMLValue> officialEmployees = jurPerson.getProperty("officialEmployees").getMapValue();
        final Map<String, String> officialEmployeeNames = Maps.newHashMap();
        for(Map.Entry<XMLValue, XMLValue> officialEmployeeEntry : officialEmployees.entrySet()) {
            final XMLValue officialEmployee = officialEmployeeEntry.getValue();
            // Null entries and employees without a name are skipped, so the properties for those
            // roles end up null in the loop below.
            if(officialEmployee.isNull() || officialEmployee.isPropertyNull("name")) {
                continue;
            }

            final String name = officialEmployee.getProperty("name").getText();
            final String role = officialEmployeeEntry.getKey().getText();
            officialEmployeeNames.put(role, name);
        }

        // Each property is created if absent and cleared before it is set, so no old value
        // survives; it then receives the name collected for its associated role, or null when that
        // role had no named employee.
        for(Map.Entry<String, String> propertyToEnumEntry : FaximileJurPersonUpgrade.getPropertiesToEnumAssociations().entrySet()) {
            final XMLValue value = jurPerson.getOrCreateProperty(propertyToEnumEntry.getKey());
            value.clearValue();

            final String name = officialEmployeeNames.get(propertyToEnumEntry.getValue());
            if(name != null) {
                value.setStringValue(name);
            }
            else {
                value.makeNull();
            }
        }
        // The map is deleted last, only after its contents have been copied into the flat
        // properties.
        jurPerson.getProperty("officialEmployees").deleteFromParent();

        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
