/*
 * When exporting to Chain, removes the filter keyed "DishSize.ShortName" from sales report
 * presets. Other reports, other contexts and presets without a filter map pass through unchanged,
 * and every preset is replicated.
 */
package resto.back.reports.olap.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При экспорте на чейн удаляет из пресетов отчета по продажам фильтр по DishSize.ShortName
 *
*/
public class OlapReportSettingDishSizeShortNameFilter extends AbstractDataProcessor<OlapReportSetting> {

    protected OlapReportSettingDishSizeShortNameFilter() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting setting, ReplicationContext ctx) {
        if (isExportingOnChain(ctx)
            && setting.getReportType() == OlapReports.SALES
            && setting.getFilters() != null) {
            // Removal is by key, so a preset without that filter is left as it was.
            setting.getFilters().remove("DishSize.ShortName");
        }
        // Returns REPLICATE directly, without calling the base implementation.
        return EntityReplicationAction.REPLICATE;
    }

}
