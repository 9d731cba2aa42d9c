/*
 * Base replication processor that rewrites OlapReportSetting entities for older receivers. For
 * each field renamed by an upgrade, it swaps the new name back to the old name in column groups,
 * row groups and aggregates, and can also move the filter. Subclasses supply the field mappings
 * and, when filters are downgraded, the value converters. The setting is changed in place and is
 * always replicated.
 */
package resto.back.sales.compatibility;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterExcludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public abstract class OlapReportSettingDowngradeProcessor<T extends FieldUpgradeData> extends AbstractDataProcessor<OlapReportSetting> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected OlapReportSettingDowngradeProcessor() {
        super(OlapReportSetting.class);
    }

    /**
     * Each mapping carries olapReportsName, newFieldName and oldFieldName, and is applied in
     * iteration order.
     */
    protected abstract @NotNull Iterable<T> getFieldsToChange();

    /**
     * Subclasses returning true must also override both converters, because the defaults return
     * null and would leave the moved filter without a value.
     */
    protected boolean needDowngradeFilter() {
        return false;
    }

    /**
     * Called only for FilterSingleValueCriteria filters.
     */
    protected @Nullable String convertFilterValue(T field, FilterCriteria<?> filter) {
        return null;
    }

    /**
     * Called only for include and exclude filters, whose value set it replaces.
     */
    protected Collection<String> convertFilterValues(T field, FilterCriteria<?> filter) {
        return null;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting olapReportSetting, ReplicationContext replicationContext) {
        // Outside chain export the setting passes through unchanged. Both paths still replicate
        // it.
        if (isExportingOnChain(replicationContext)) {
            for (T field : getFieldsToChange()) {
                processSetting(olapReportSetting, field);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    private void processSetting(OlapReportSetting olapReportSetting, T field) {
        // A mapping applies only when the report type's enum name equals olapReportsName.
        if (!field.olapReportsName.equals(olapReportSetting.getReportType().name())) {
            return;
        }
        replaceField(olapReportSetting.getGroupByColFields(), field.newFieldName, field.oldFieldName);
        replaceField(olapReportSetting.getGroupByRowFields(), field.newFieldName, field.oldFieldName);
        replaceField(olapReportSetting.getAggregateFields(), field.newFieldName, field.oldFieldName);
        if (needDowngradeFilter()) {
            replaceFieldFilter(olapReportSetting, field);
        }
    }

    private static void replaceField(@NotNull List<String> fields, String newFieldName, String oldFieldName) {
        // indexOf finds only the first match, so a second copy of the new name in the same list
        // keeps it.
        int idx = fields.indexOf(newFieldName);
        if (idx != -1) {
            fields.set(idx, oldFieldName);
        }
    }

    private void replaceFieldFilter(@NotNull OlapReportSetting olapReportSetting, T field) {
        Map<String, FilterCriteria<?>> filters = olapReportSetting.getFilters();
        if (!filters.containsKey(field.newFieldName)) {
            return;
        }
        FilterCriteria<?> filter = filters.get(field.newFieldName);
        // The filter is removed before its type is checked. An unsupported filter type is
        // therefore dropped, with only a warning logged.
        filters.remove(field.newFieldName);
        FilterCriteria<?> newFilter;
        // A fresh criterion of the same kind is built instead of editing the old one, because the
        // converted values are strings.
        if (filter instanceof FilterIncludeValuesCriteria) {
            newFilter = new FilterIncludeValuesCriteria();
        } else if (filter instanceof FilterExcludeValuesCriteria) {
            newFilter = new FilterExcludeValuesCriteria();
        } else if (filter instanceof FilterSingleValueCriteria) {
            newFilter = new FilterSingleValueCriteria();
        } else {
            LOG.warn.format("Unable to replicate filter for field %s in OLAP report %s", field.newFieldName, olapReportSetting.toString());
            return;
        }
        // Any criterion that is not a single-value one is an include or exclude filter here, and
        // the cast treats both as FilterValuesSetCriteria.
        if (newFilter instanceof FilterSingleValueCriteria) {
            ((FilterSingleValueCriteria) newFilter).setValue(convertFilterValue(field, filter));
        } else {
            ((FilterValuesSetCriteria) newFilter).setValues(convertFilterValues(field, filter));
        }
        // Map.put replaces any filter already stored under the old name.
        filters.put(field.oldFieldName, newFilter);
    }
}
