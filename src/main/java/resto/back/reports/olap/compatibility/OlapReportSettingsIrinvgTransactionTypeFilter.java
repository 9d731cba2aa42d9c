/*
 * On export to the chain, removes the INCOMING_RETURNED_INVOICE_RETURN_GOOD type from the
 * TransactionType filter of a transactions-report setting. A set-valued filter loses only that
 * element, while a single-value filter equal to it is dropped from the filter map altogether; the
 * setting itself is always replicated.
 */
package resto.back.reports.olap.compatibility;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор внесения изменений в сущности настроек olap-отчетов.
 *
 * Позволяет убирать в фильтре по типу транзакции IRINVG
 */
public class OlapReportSettingsIrinvgTransactionTypeFilter extends AbstractDataProcessor<OlapReportSetting> {

    protected OlapReportSettingsIrinvgTransactionTypeFilter() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting setting, ReplicationContext ctx) {
        if (isExportingOnChain(ctx) && setting.getReportType() == OlapReports.TRANSACTIONS && setting.getFilters() != null) {
            FilterCriteria<?> filterCriteria = setting.getFilters().get("TransactionType");
            if(filterCriteria instanceof FilterValuesSetCriteria) {
                FilterValuesSetCriteria<TransactionType> filterValuesSetCriteria = (FilterValuesSetCriteria<TransactionType>) filterCriteria;

                Set<TransactionType> values = EnumSet.noneOf(TransactionType.class);
                // The values are copied into a fresh EnumSet so the removal below works on a set
                // this method owns.
                values.addAll(filterValuesSetCriteria.getValues());

                // remove returns true only if the type was present, so the criteria is rewritten
                // only when it changed; removing the last value leaves an empty set rather than
                // dropping the filter.
                if (values.remove(TransactionType.INCOMING_RETURNED_INVOICE_RETURN_GOOD)) {
                    filterValuesSetCriteria.setValues(values);
                }
            }
            else if(filterCriteria instanceof FilterSingleValueCriteria) {
               // Enum constants are compared by identity; any other single value leaves the filter
               // as it is.
               if( ((FilterSingleValueCriteria) filterCriteria).getValue() == TransactionType.INCOMING_RETURNED_INVOICE_RETURN_GOOD) {
                   // With a single value nothing would remain once the type is taken out, so the
                   // whole TransactionType entry is removed from the map returned by getFilters.
                   setting.getFilters().remove("TransactionType");
               }
            }

        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "OlapReportSettingsIrinvgTransactionTypeFilter";
    }
}
