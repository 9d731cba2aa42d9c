/*
 * When exporting to Chain, removes every filter whose criteria is a FilterDateRangeCriteria from
 * an OLAP report setting and keeps all other filters. In any other context the setting passes
 * through unchanged. The result is always REPLICATE, returned without calling the base
 * implementation.
 */
package resto.back.reports.olap.compatibility;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При экспорте на чейн удаляет из настроек отчета фильтры по диапазону дат
 *
 **/
public class DateTypeFilterOlapReportSettingProcessor extends AbstractDataProcessor<OlapReportSetting> {

    public static final String CHANGE_ID = "DateTypeFilterOlapReportSettingProcessor";

    protected DateTypeFilterOlapReportSettingProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting reportSetting, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            Map<String, FilterCriteria<?>> filters = reportSetting.getFilters();
            // Entries are chosen by the type of their value, not by key, and the setting's own
            // filter map is modified in place. A null value is never an instanceof match, so it is
            // kept.
            filters.entrySet().removeIf(e -> e.getValue() instanceof FilterDateRangeCriteria);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
