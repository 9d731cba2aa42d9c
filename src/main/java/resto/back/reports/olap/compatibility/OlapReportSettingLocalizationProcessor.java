/*
 * Converts a report setting's filter map in both directions during replication: when the
 * replication source is a chain node, typed filter values are turned into localized ones through
 * OlapReportLocalizationHelper, otherwise localized values are parsed back into typed ones using
 * the setting's report type. The setting is changed in place and is always passed on for
 * replication.
 */
package resto.back.reports.olap.compatibility;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.localization.OlapReportLocalizationHelper;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Процессор локализации фильтров отчетов. Преобразует фильтры отчета при отправке из
 * типизированных значений в локализованные, а при получении преобразует их обратно.
 */
public class OlapReportSettingLocalizationProcessor extends AbstractDataProcessor<OlapReportSetting> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Создает процессор для класса OlapReportSetting.
     */
    protected OlapReportSettingLocalizationProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    public String getChangeId() {
        return "OlapReportSettingLocalizationProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting preset, ReplicationContext replicationContext) {
        // The direction depends only on whether the source of the source/target pair is a chain
        // node; the old map is kept in a local so the debug log can show it next to the new one.
        if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            Map<String, FilterCriteria<?>> typedFilters = preset.getFilters();
            Map<String, FilterCriteria<?>> localizedFilters =
                    OlapReportLocalizationHelper.localizeFilterValues(typedFilters);
            preset.setFilters(localizedFilters);
            // The guard skips the String.format work when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Preset was localized while exporting: %s\n%s\n%s",
                        preset, typedFilters, localizedFilters));
            }
        } else {
            Map<String, FilterCriteria<?>> localizedFilters = preset.getFilters();
            Map<String, FilterCriteria<?>> typedFilters =
                    OlapReportLocalizationHelper.parseFilterValues(preset.getReportType(), localizedFilters);
            preset.setFilters(typedFilters);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Preset was parsed while importing: %s\n%s\n%s",
                        preset, localizedFilters, typedFilters));
            }
        }
        // Both branches end here, so this processor never stops a setting from replicating.
        return EntityReplicationAction.REPLICATE;
    }
}
