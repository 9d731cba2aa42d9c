/*
 * During export to the chain, withholds any report setting that refers to the OrderDeleted or
 * DeletedWithWriteoff field, whether as a filter key or as a column or row grouping field. The
 * three checks run in order and the first match returns NOT_REPLICATE; settings that pass all of
 * them, and all settings in other directions, are replicated unchanged.
 */
package resto.back.sales.compatibility;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор внесения изменений в сущности настроек olap-отчетов.
 * <p>
 * Позволяет убирать в фильтре, полях сортировки и группировки
 * удаленные блюда и рассчетный чеки
 */
public class DeletedDishesAndOrdersOlapSettingsProcessor extends AbstractDataProcessor<OlapReportSetting> {
    /**
     * These two names are matched exactly against filter keys and grouping field lists.
     */
    private static final String ORDER_DELETED_FIELD = "OrderDeleted";
    private static final String DELETED_WITH_WRITEOFF_FIELD = "DeletedWithWriteoff";

    private static final String CHANGE_ID = "DeletedDishesAndOrdersOlapSettingsProcessor";

    public DeletedDishesAndOrdersOlapSettingsProcessor() {
        super(OlapReportSetting.class);
    }


    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting olapReportSetting, ReplicationContext replicationContext) {
        //Если исходящая модель проверяем набор используемых полей и настроек фильтрации
        if (isExportingOnChain(replicationContext)) {
            Map<String, FilterCriteria<?>> filters = olapReportSetting.getFilters();
            // Filters are matched by key, so a filter on either field blocks the setting whatever
            // its value; the map is used without a null check, so it must be present here.
            if (filters.containsKey(ORDER_DELETED_FIELD) || filters.containsKey(DELETED_WITH_WRITEOFF_FIELD)) {
                return EntityReplicationAction.NOT_REPLICATE;
            }

            // Column and row groupings are separate lists and each is searched; a field in either
            // one is enough to block the setting.
            List<String> groupColFields = olapReportSetting.getGroupByColFields();
            if (groupColFields.contains(ORDER_DELETED_FIELD) || groupColFields.contains(DELETED_WITH_WRITEOFF_FIELD)) {
                return EntityReplicationAction.NOT_REPLICATE;
            }

            List<String> groupRowFields = olapReportSetting.getGroupByRowFields();
            if (groupRowFields.contains(ORDER_DELETED_FIELD) || groupRowFields.contains(DELETED_WITH_WRITEOFF_FIELD)) {
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }

        // Reached when not exporting to the chain or when neither field is used anywhere.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
