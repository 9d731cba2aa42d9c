/*
 * When a transactions-report setting is exported to the chain, rewrites its TransactionType filter
 * so that the two automatic payment types are replaced by their plain counterparts. Only a filter
 * stored as a set of values is touched; single values, other report types, settings without
 * filters and other replication directions pass through unchanged, and the setting is always
 * replicated.
 */
package resto.back.reports.olap.compatibility;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
/**
 * Процессор внесения изменений в сущности настроек olap-отчетов.
 * <p/>
 * При выгрузке в цепочку заменяет в фильтре по типу транзакций
 * INCOMING_SERVICE_PAYMENT_AUTO на INCOMING_SERVICE_PAYMENT
 * и INVOICE_PAYMENT_AUTO на INVOICE_PAYMENT.
 */
public class OlapReportSettingsIipayaIsvpaTypesFilter extends AbstractDataProcessor<OlapReportSetting> {

    protected OlapReportSettingsIipayaIsvpaTypesFilter() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting setting, ReplicationContext ctx) {
        // All three conditions must hold; the null check on the filter map keeps the lookup below
        // from failing.
        if (isExportingOnChain(ctx) && setting.getReportType() == OlapReports.TRANSACTIONS && setting.getFilters() != null) {
            FilterCriteria<?> criteria = setting.getFilters().get("TransactionType");
            // instanceof is also false for a missing key, so a setting with no TransactionType
            // filter is skipped.
            if (criteria instanceof FilterValuesSetCriteria) {
                @SuppressWarnings("unchecked")
                FilterValuesSetCriteria<TransactionType> valuesSetCriteria = (FilterValuesSetCriteria<TransactionType>) criteria;

                // A copy is edited because the criteria's own set may be unmodifiable;
                // it starts empty so that an empty non-EnumSet collection is copied as well.
                Set<TransactionType> values = EnumSet.noneOf(TransactionType.class);
                values.addAll(valuesSetCriteria.getValues());

                // Each automatic type is replaced on its own; if the plain type is already present
                // the EnumSet keeps a single copy, so {INVOICE_PAYMENT_AUTO, INVOICE_PAYMENT}
                // becomes {INVOICE_PAYMENT}.
                if (values.contains(TransactionType.INCOMING_SERVICE_PAYMENT_AUTO)) {
                    values.remove(TransactionType.INCOMING_SERVICE_PAYMENT_AUTO);
                    values.add(TransactionType.INCOMING_SERVICE_PAYMENT);
                }

                if (values.contains(TransactionType.INVOICE_PAYMENT_AUTO)) {
                    values.remove(TransactionType.INVOICE_PAYMENT_AUTO);
                    values.add(TransactionType.INVOICE_PAYMENT);
                }

                // The copy is written back even when nothing was replaced, so the criteria ends up
                // holding the EnumSet in either case.
                valuesSetCriteria.setValues(values);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // This is the id the processor reports to the replication framework; the class annotation
        // gives it a usage count of 2.
        return "ProductRestoreProductTagsCompatibilityProcessor";
    }
}
