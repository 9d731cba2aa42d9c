/*
 * Publishes read-only facts about the venue over JMX through Spring's annotations: its name and
 * address from the department of the corporate hierarchy, the accounting period length from the
 * cafe setup, and the full system version. Each getter reads its source again on every JMX read,
 * and nothing is cached here.
 */
package resto.monitoring;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.Version;
import resto.chain.corporation.CorporationService;
import resto.front.CafeSetup;

@ManagedResource(description = "Информация о заведении")
public class CafeInfo {
    @ManagedAttribute(description = "Название заведения", defaultValue = "(Недоступно)")
    public String getName() {
        return CorporationService.getRMSCorporatedHierarchy().getDepartment().getName();
    }

    @ManagedAttribute(description = "Адрес заведения", defaultValue = "(Недоступно)")
    public String getAddress() {
        return CorporationService.getRMSCorporatedHierarchy().getDepartment().getAddress();
    }

    /**
     * Get active period in days.
     */
    @ManagedAttribute(description = "Учётный период (дней)", defaultValue = "Не задан")
    public int getActivePeriodLength() {
        // Returns the period length in days straight from the cafe setup.
        return CafeSetup.getCafe().getPeriodLengthDays();
    }


    @ManagedAttribute(description = "Версия системы")
    public String getVersion() {
        return Version.getCurrentVersion().getFullVersion();
    }
}
