/*
 * Converts serialized OlapReportSetting filters between a model where date range filters carry a
 * periodType field and one where they do not. Upgrade sets periodType to CUSTOM on each
 * FilterDateRangeCriteria entry of the filters map, and downgrade deletes that field. Null map
 * entries are skipped in both directions. Each method returns true if at least one filter was
 * changed.
 */
package resto.back.reports.olap.compatibility;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class DateTypeOlapReportSettingAdapter implements ModelChangeAdapter {
    
    public static final String ID = "DateTypeOlapReportSettingAdapter";
    
    /**
     * One shared singleton set serves both directions.
     */
    public static final Set<String> OLAP_REPORT_SETTING = Collections.singleton("OlapReportSetting");
    
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return OLAP_REPORT_SETTING;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return OLAP_REPORT_SETTING;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue olapReportSetting) {
        // Задаём значение для даты по умолчанию
        
        boolean changed = false;
        
        // getProperty is used rather than tryGetProperty, so the filters property is expected to
        // be present.
        final Map<XMLValue, XMLValue> filters = olapReportSetting.getProperty("filters").getMapValue();
        for (XMLValue filter : filters.values()) {
            if (filter.isNull()) continue;

            // Filters are matched by their serialized concrete class name, not by Java type.
            if ("FilterDateRangeCriteria".equals(filter.getConcreteClassName())) {
                // Значение CUSTOM
                filter.tryCreateProperty("periodType").setText("CUSTOM");
                // changed is set for every date range filter, even one that already held CUSTOM.
                changed = true;
            }
        }
        
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue olapReportSetting) {
        // Удаляем значение для даты по умолчанию
        
        boolean changed = false;
        
        final Map<XMLValue, XMLValue> filters = olapReportSetting.getProperty("filters").getMapValue();
        for (XMLValue filter : filters.values()) {
            if (filter.isNull()) continue;

            if ("FilterDateRangeCriteria".equals(filter.getConcreteClassName())) {
                // Удаляем поле периода
                changed |= filter.tryDeleteProperty("periodType");
            }
        }
        
        return changed;
    }
}
