/*
 * Moves a legal person's separate employee-name properties, one per role, into the
 * officialEmployees map, keyed by role name. A static block builds the old property name for each
 * OfficialEmployeeRole constant once. upgradeJurPerson then walks that mapping in enum order. For
 * each old property that holds a name it adds a map entry, and it then removes the old property.
 */
package resto.db.upgrade.script.v1_5;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import resto.chain.corporation.OfficialEmployeeRole;
import resto.db.upgrade.XMLValue;

/**
 * В 1.5 имена служебных лиц юрлица (отдельные строковые свойства) перенесены в словарь
 * officialEmployees: роль -> служебное лицо с именем.
 */
public final class FaximileJurPersonUpgrade {

    private static final String OFFICIAL_EMPLOYEES = "officialEmployees";

    /** Прежнее свойство -> роль; имя свойства - имя роли в нижнем верблюжьем регистре. */
    private static final Map<String, String> PROPERTIES_TO_ENUM;

    static {
        // LinkedHashMap keeps enum declaration order, which sets the order in which properties are
        // checked and entries are added.
        final Map<String, String> map = new LinkedHashMap<>();
        for (OfficialEmployeeRole role : OfficialEmployeeRole.values()) {
            final StringBuilder property = new StringBuilder();
            for (String word : role.name().toLowerCase(Locale.ROOT).split("_")) {
                // The first word stays lowercase and later words get a capital first letter, so a
                // constant CHIEF_ACCOUNTANT would give "chiefAccountant".
                property.append(property.length() == 0 ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
            }
            map.put(property.toString(), role.name());
        }
        PROPERTIES_TO_ENUM = Collections.unmodifiableMap(map);
    }

    private FaximileJurPersonUpgrade() {
    }

    public static Map<String, String> getPropertiesToEnumAssociations() {
        return PROPERTIES_TO_ENUM;
    }

    /** Переносит прежние свойства с именами служебных лиц в словарь officialEmployees. */
    public static void upgradeJurPerson(XMLValue jurPerson) {
        final XMLValue officialEmployees = jurPerson.getOrCreateProperty(OFFICIAL_EMPLOYEES);
        // Existing map entries are copied first, so roles already present are kept next to the
        // added ones.
        final Map<XMLValue, XMLValue> employees = officialEmployees.isNull()
                ? new LinkedHashMap<>() : new LinkedHashMap<>(officialEmployees.getMapValue());
        for (Map.Entry<String, String> entry : PROPERTIES_TO_ENUM.entrySet()) {
            final XMLValue oldProperty = jurPerson.tryGetProperty(entry.getKey());
            if (oldProperty == null) {
                continue;
            }
            final String name = oldProperty.getStringValue();
            if (name != null) {
                final XMLValue employee = XMLValue.newEmptyValue("v");
                employee.createProperty("name").setStringValue(name);
                employees.put(XMLValue.newStringValue("k", entry.getValue()), employee);
            }
            // The old property is removed even when its value is null; in that case no entry is
            // added.
            oldProperty.deleteFromParent();
        }
        officialEmployees.setMapValue(employees);
    }
}
