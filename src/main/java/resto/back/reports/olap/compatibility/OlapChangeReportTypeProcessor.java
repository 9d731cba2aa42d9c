/*
 * Before base processing, fills whichever of reportType and reportId is missing from the other, so
 * both end up set. Presets of the deliveries report are excluded through isReplicatable.
 */
package resto.back.reports.olap.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Заполняет у пресета olap-отчета идентификатор отчета по типу отчета и наоборот.
 * Пресеты отчета по доставкам не реплицируются.
 */
public class OlapChangeReportTypeProcessor extends AbstractDataProcessor<OlapReportSetting> {

    public OlapChangeReportTypeProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    public String getChangeId() {
        return "OlapChangeReportTypeProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting entity, ReplicationContext replicationContext) {
        // When both values are set or both are null, nothing changes. At most one branch runs,
        // because the first one requires a non-null report type and the second requires a null
        // one.
        if (entity.getReportType() != null && entity.getReportId() == null) {
            entity.setReportId(entity.getReportType().getReportId());
        }
        if (entity.getReportType() == null && entity.getReportId() != null) {
            // The report type is looked up from the stored report id through OlapReports.
            entity.setReportType(OlapReports.getReportTypeByReportId(entity.getReportId()));
        }
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public boolean isReplicatable(@NotNull OlapReportSetting olapReportSetting) {
        // Both the base check and the type check must pass. A preset with a null report type is
        // not DELIVERIES, so it depends only on the base check.
        return super.isReplicatable(olapReportSetting)
                && olapReportSetting.getReportType() != OlapReports.DELIVERIES;
    }
}
