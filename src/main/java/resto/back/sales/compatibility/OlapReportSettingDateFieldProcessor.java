/*
 * Downgrade processor for OLAP report settings whose date fields were renamed by
 * OlapReportSettingDateFieldUpgrade. It takes its field mappings from that upgrade and turns on
 * filter rewriting. Date filter values are converted to strings with each mapping's own
 * dateToString.
 */
package resto.back.sales.compatibility;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.db.upgrade.script.v4_2.OlapReportSettingDateFieldUpgrade;

public class OlapReportSettingDateFieldProcessor extends OlapReportSettingDowngradeProcessor<OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData> {
    private static final String CHANGE_ID = "OlapReportSettingOperDayFieldProcessor";

    @Override
    protected @NotNull Iterable<OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData> getFieldsToChange() {
        return OlapReportSettingDateFieldUpgrade.FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needDowngradeFilter() {
        // Turning this on makes the base processSetting move the filters too, and that relies on
        // both converters below.
        return true;
    }

    @Override
    protected String convertFilterValue(OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData field, FilterCriteria<?> filter) {
        // The base class calls this only for FilterSingleValueCriteria, so the cast holds. A null
        // date stays null and is not formatted.
        Date oldFilterValue = (Date) ((FilterSingleValueCriteria) filter).getValue();
        return oldFilterValue == null ? null : field.dateToString(oldFilterValue);
    }

    @Override
    protected Collection<String> convertFilterValues(OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData field, FilterCriteria<?> filter) {
        Collection<Date> oldFilterValues = ((FilterValuesSetCriteria) filter).getValues();
        // The element order is kept, and null dates become null strings rather than being dropped.
        return oldFilterValues.stream().map(date -> date == null ? null : field.dateToString(date)).collect(Collectors.toList());
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
