/*
 * Moves date format settings between a businessDateSettings block on five entity classes and a
 * single dateFormatSettings block on Corporation. upgrade fills the Corporation block from the
 * stored Corporation singleton and strips the old fields from the other classes. downgrade removes
 * the Corporation block and writes fixed values back into each other entity's
 * businessDateSettings. Classes are matched by concrete class name, and unlisted names return
 * false.
 */
package resto.config.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.chain.corporation.DateFormatSettings;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class AddCorporationDateFormatSettingsAdapter implements ModelChangeAdapter {
    /**
     * The same six names serve both directions and must match the switch cases below.
     */
    private final static Set<String> CLASSES = Sets.newHashSet("Corporation",
            "CafeSetup",
            "Department",
            "CentralOffice",
            "CentralStore",
            "Manufacture");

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
        switch (entity.getConcreteClassName()) {
            case "Corporation":
                // Values come from the stored Corporation singleton, not from the incoming XML,
                // and are read inside a transaction of the entity manager taken from the service
                // locator.
                EntityManager em = RestoServiceLocator.get(EntityManager.class);

                em.runTransacted(() -> {
                    DateFormatSettings dateSettings = em.getSingleton(Corporation.class).getDateFormatSettings();
                    XMLValue dateFormatSettings = entity.getOrCreateProperty("dateFormatSettings");

                    // firstDayOfWeek is written as the text of its toString, the other four fields
                    // as ints.
                    XMLValue firstDayOfWeek = dateFormatSettings.getOrCreateProperty("firstDayOfWeek");
                    firstDayOfWeek.setStringValue(dateSettings.getFirstDayOfWeek().toString());
                    XMLValue minimalDaysInFirstWeek = dateFormatSettings.getOrCreateProperty("minimalDaysInFirstWeek");
                    minimalDaysInFirstWeek.setIntValue(dateSettings.getMinimalDaysInFirstWeek());

                    XMLValue firstDayOfMonth = dateFormatSettings.getOrCreateProperty("firstDayOfMonth");
                    firstDayOfMonth.setIntValue(dateSettings.getFirstDayOfMonth());
                    XMLValue firstMonthOfYear = dateFormatSettings.getOrCreateProperty("firstMonthOfYear");
                    firstMonthOfYear.setIntValue(dateSettings.getFirstMonthOfYear());
                    XMLValue middleDayOfMonth = dateFormatSettings.getOrCreateProperty("middleDayOfMonth");
                    middleDayOfMonth.setIntValue(dateSettings.getMiddleDayOfMonth());
                });
                // Always reported as changed, since the block is rewritten from stored data.
                return true;

            case "CafeSetup":
            case "Department":
            case "CentralOffice":
            case "CentralStore":
            case "Manufacture":
                XMLValue businessDateSettings = entity.tryGetProperty("businessDateSettings");

                // An entity without businessDateSettings needs no edit but is still reported as
                // changed.
                if (businessDateSettings == null) {
                    return true;
                }

                businessDateSettings.tryDeleteProperty("firstDayOfMonth");
                businessDateSettings.tryDeleteProperty("firstMonthOfYear");
                businessDateSettings.tryDeleteProperty("middleDayOfMonth");
                // The week field is spelled firstDayofWeek here, matching the name that downgrade
                // writes.
                businessDateSettings.tryDeleteProperty("firstDayofWeek");
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        switch (entity.getConcreteClassName()) {
            case "Corporation":
                // Only the new block is removed; the rest of the Corporation XML is untouched.
                entity.tryDeleteProperty("dateFormatSettings");
                return true;

            case "CafeSetup":
            case "Department":
            case "CentralOffice":
            case "CentralStore":
            case "Manufacture":
                // The corporation's own settings are not copied back; every entity gets the same
                // fixed values written below.
                XMLValue businessDateSettings =  entity.getOrCreateProperty("businessDateSettings");

                XMLValue firstDayOfMonth = businessDateSettings.getOrCreateProperty("firstDayOfMonth");
                firstDayOfMonth.setIntValue(1);
                XMLValue firstMonthOfYear = businessDateSettings.getOrCreateProperty("firstMonthOfYear");
                firstMonthOfYear.setIntValue(0);
                XMLValue middleDayOfMonth = businessDateSettings.getOrCreateProperty("middleDayOfMonth");
                middleDayOfMonth.setIntValue(15);
                
                XMLValue firstDayofWeek = businessDateSettings.getOrCreateProperty("firstDayofWeek");
                firstDayofWeek.setIntValue(2);

                return true;

            default:
                return false;
        }
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "AddCorporationDateFormatSettingsAdapter";
    }
}
