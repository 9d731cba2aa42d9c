/*
 * In every replication direction, clears the system name of OLAP report settings whose system name
 * is CashFlowReportByDepartments or CashFlowReport, and always replicates the setting.
 */
package resto.back.reports.olap.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CashFlowReportByDepartmentSystemNameProcessor extends AbstractDataProcessor<OlapReportSetting> {

    protected CashFlowReportByDepartmentSystemNameProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting reportSetting, ReplicationContext replicationContext) {
        // The constants sit on the left of equals, so a null system name simply fails to match.
        if ("CashFlowReportByDepartments".equals(reportSetting.getSystemName()) || "CashFlowReport".equals(reportSetting.getSystemName())) {
            reportSetting.setSystemName(null);
        }
        // Returns REPLICATE directly, without calling the base implementation.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CashFlowReportByDepartmentReportSettings";
    }
}
