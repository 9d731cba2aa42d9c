package resto.back.sales.compatibility;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор для отчетов OLAP.
 * Проверяет настройки отчета на наличие новых полей с оценками.
 * Если нашли какие-то недоступные поля, настройку не стоит экспортировать
 */
public class SurveyOlapSettingsProcessor extends AbstractDataProcessor<OlapReportSetting> {

    /** Поле - Суммарная средняя оценка*/
    private static final String AGGREGATED_AVG_MARK_FIELD = "AggregatedAvgMark";
    /** Поле - Суммарная средняя оценка для оператора */
    private static final String AGGREGATED_AVG_OPERATOR_MARK_FIELD = "AggregatedAvgOperatorMark";
    /** Поле - Суммарная средняя оценка для курьера*/
    private static final String AGGREGATED_AVG_COURIER_MARK_FIELD = "AggregatedAvgCourierMark";
    /** Поле - Суммарная средняя оценка за еду */
    private static final String AGGREGATED_AVG_FOOD_MARK_FIELD = "AggregatedAvgFoodMark";
    /** Поле - Есть ли оценка */
    private static final String HAS_MARK_FIELD = "HasMark";

    /** Конструктор */
    protected SurveyOlapSettingsProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    public String getChangeId() {
        return "SurveyOlapSettingsProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting olapReportSetting, ReplicationContext replicationContext) {
        // The check applies only when exporting on a chain; in every other case the setting is
        // always replicated.
        if (isExportingOnChain(replicationContext)) {
            // Filters are keyed by field name, so only the keys are checked, not the criteria.
            Map<String,FilterCriteria<?>> filters = olapReportSetting.getFilters();
            // A single mark field in the filters, the column grouping or the row grouping is
            // enough to drop the whole setting from export.
            if (containsNewFields(filters.keySet())) {
                return EntityReplicationAction.NOT_REPLICATE;
            }

            List<String> groupColFields = olapReportSetting.getGroupByColFields();
            if (containsNewFields(groupColFields)) {
                return EntityReplicationAction.NOT_REPLICATE;
            }

            List<String> groupRowFields = olapReportSetting.getGroupByRowFields();
            if (containsNewFields(groupRowFields)) {
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }
        // A setting is replicated when it uses none of the five mark fields.
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Проверить, находится ли хотя бы одно поле из списка среди новых полей с оценками
     * Получает коллекцию полей отчета (на вход можно передать любую, так как List реализует Collection)
     * Возвращает {@code true}, если нашло хотя бы 1 поле, которое находится в новых полях
     * @param reportFields коллекция с полями отчета
     */
    private static boolean containsNewFields(Collection<String> reportFields) {
        // Matching is by exact, case-sensitive field name through contains, so any new mark field
        // must be added here to be filtered out.
        return reportFields.contains(AGGREGATED_AVG_MARK_FIELD)
                || reportFields.contains(AGGREGATED_AVG_OPERATOR_MARK_FIELD)
                || reportFields.contains(AGGREGATED_AVG_COURIER_MARK_FIELD)
                || reportFields.contains(AGGREGATED_AVG_FOOD_MARK_FIELD)
                || reportFields.contains(HAS_MARK_FIELD);
    }
}
