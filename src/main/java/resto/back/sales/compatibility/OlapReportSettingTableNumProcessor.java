/*
 * Downgrade processor for OLAP report settings whose table number fields were renamed by
 * OlapReportSettingTableNumUpgrade. It renames those fields back and also moves their filters.
 * Integer filter values become decimal strings, so 12 becomes "12".
 */
package resto.back.sales.compatibility;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.v5_1.OlapReportSettingTableNumUpgrade;

public class OlapReportSettingTableNumProcessor extends OlapReportSettingDowngradeProcessor<FieldUpgradeData> {
    private static final String CHANGE_ID = "OlapReportSettingTableNumProcessor";

    @Override
    protected @NotNull Iterable<FieldUpgradeData> getFieldsToChange() {
        return OlapReportSettingTableNumUpgrade.FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needDowngradeFilter() {
        // This enables the filter move in the base class, which then calls the two converters
        // below.
        return true;
    }

    @Override
    protected String convertFilterValue(FieldUpgradeData field, FilterCriteria<?> filter) {
        // Reached only for single-value filters. A null table number stays null instead of
        // becoming the text "null".
        Integer oldFilterValue = (Integer) ((FilterSingleValueCriteria) filter).getValue();
        return oldFilterValue == null ? null : oldFilterValue.toString();
    }

    @Override
    protected Collection<String> convertFilterValues(FieldUpgradeData field, FilterCriteria<?> filter) {
        Collection<Integer> oldFilterValues = ((FilterValuesSetCriteria) filter).getValues();
        // The order of values is kept, and null entries stay null instead of being removed.
        return oldFilterValues.stream().map(tableNum -> tableNum == null ? null : tableNum.toString()).collect(Collectors.toList());
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
