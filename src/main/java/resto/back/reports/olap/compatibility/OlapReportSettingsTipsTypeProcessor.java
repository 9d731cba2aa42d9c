/*
 * Keeps transactions-report settings whose TransactionType filter includes TIPS from being
 * replicated and lets every other setting through. The check runs in any replication direction and
 * never changes the setting.
 */
package resto.back.reports.olap.compatibility;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class OlapReportSettingsTipsTypeProcessor extends AbstractDataProcessor<OlapReportSetting> {

    protected OlapReportSettingsTipsTypeProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting setting, ReplicationContext ctx) {
        if (setting.getReportType() == OlapReports.TRANSACTIONS) {
            Map<String, FilterCriteria<?>> filters = setting.getFilters();
            // A setting without filters cannot contain TIPS, so it is replicated.
            if (filters == null) {
                return EntityReplicationAction.REPLICATE;
            }

            FilterCriteria<?> criteria = filters.get("TransactionType");
            // Only a set-valued filter is inspected; a single-value TransactionType filter holding
            // TIPS is still replicated.
            if (criteria != null && criteria instanceof FilterValuesSetCriteria) {
                FilterValuesSetCriteria<?> valuesSetCriteria = (FilterValuesSetCriteria) criteria;
                // Elements are checked one by one because the set's element type is unknown here;
                // values that are not TransactionType are ignored, and the first TIPS found ends
                // the search.
                for (Object o : valuesSetCriteria.getValues()) {
                    if (o instanceof TransactionType) {
                        TransactionType type = (TransactionType) o;
                        if (type == TransactionType.TIPS) {
                            return EntityReplicationAction.NOT_REPLICATE;
                        }
                    }
                }
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "OlapReportSettingsTipsTypeProcessor";
    }
}
