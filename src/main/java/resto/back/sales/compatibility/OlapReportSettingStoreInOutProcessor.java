/*
 * Downgrade processor that maps the store in/out OLAP fields from
 * OlapReportSettingStoreInOutUpgrade back to their old names; it keeps the base default, so
 * filters are left where they are.
 */
package resto.back.sales.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.v4_3.OlapReportSettingStoreInOutUpgrade;

public class OlapReportSettingStoreInOutProcessor extends OlapReportSettingDowngradeProcessor<FieldUpgradeData> {
    private static final String CHANGE_ID = "OlapReportSettingStoreInOutProcessor";

    @Override
    protected @NotNull Iterable<FieldUpgradeData> getFieldsToChange() {
        return OlapReportSettingStoreInOutUpgrade.FIELDS_TO_CHANGE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
