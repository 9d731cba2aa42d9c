/*
 * Drops OLAP report settings of the STOCK report type from replication while the context is
 * exporting to chain, and hands every other setting to the base processor.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;

/**
 * При экспорте на chain OLAP-отчеты типа STOCK не реплицируются.
 */
public class StockOlapReportTypeCompatibilityFilter extends AbstractDataProcessor<OlapReportSetting> {

  /**
   * Binds the processor to OlapReportSetting entities.
   */
  protected StockOlapReportTypeCompatibilityFilter() {
    super(OlapReportSetting.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting entity, ReplicationContext replicationContext) {
    if (entity == null) {
      throw new IllegalArgumentException("entity == null");
    }
    // Пропускаем отчет типа STOCK, если идет экспорт на chain
    if (isExportingOnChain(replicationContext) && entity.getReportType() == OlapReports.STOCK) {
      return EntityReplicationAction.NOT_REPLICATE;
    }

    return super.processReplicatable(entity, replicationContext);
  }

  /**
   * Fixed identifier for this filter.
   */
  public String getChangeId() {
    return "StockOlapReportTypeCompatibilityFilter";
  }
}
