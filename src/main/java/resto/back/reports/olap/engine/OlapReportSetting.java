/*
 * Persisted, cached preset for an OLAP report. It records the target report, the owner and whether
 * the preset is shared. It also holds the row grouping, column grouping and aggregate field lists
 * and the filters keyed by field name. The report is identified twice, by enum type and by string
 * id; both are optional and set independently. The list and map getters return the stored
 * collections, so callers change a preset by editing them in place; only the filter map can be
 * replaced as a whole.
 */
package resto.back.reports.olap.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.OlapReports;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;

/**
 * Сохранённая настройка (пресет) OLAP-отчёта: поля группировки, агрегации и фильтры.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class OlapReportSetting extends LocalizableNamePersistedEntity {
    /**
     * Nullable with a null default, and set independently of reportId.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private OlapReports reportType;

    /** Идентификатор отчёта (см. {@link OlapReports#getReportId()}) */
    @Updatable
    @DefaultNull
    @Nullable
    private String reportId;

    /** Системное имя предустановленного пресета; null — пользовательский пресет */
    @Updatable
    @DefaultNull
    @Nullable
    private String systemName;

    /** Общий пресет (виден всем), иначе — только владельцу */
    @Updatable
    @DefaultBool(false)
    private boolean shared;

    @Updatable
    @DefaultNull
    @Nullable
    private User owner;

    /**
     * Row grouping field names in order; starts as an empty list, so a new preset never returns
     * null here.
     */
    @Updatable
    private List<String> groupByRowFields = new ArrayList<>();

    @Updatable
    private List<String> groupByColFields = new ArrayList<>();

    @Updatable
    private List<String> aggregateFields = new ArrayList<>();

    /** Фильтры по именам полей */
    @Updatable
    private Map<String, FilterCriteria<?>> filters = new LinkedHashMap<>();

    /**
     * The only constructor, and it is protected, so instances are made within this package, by
     * subclasses or reflectively.
     */
    protected OlapReportSetting() {
    }

    @Nullable
    public OlapReports getReportType() {
        return reportType;
    }

    public void setReportType(@Nullable OlapReports reportType) {
        this.reportType = reportType;
    }

    @Nullable
    public String getReportId() {
        return reportId;
    }

    public void setReportId(@Nullable String reportId) {
        this.reportId = reportId;
    }

    @Nullable
    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(@Nullable String systemName) {
        this.systemName = systemName;
    }

    public boolean isShared() {
        return shared;
    }

    @Nullable
    public User getOwner() {
        return owner;
    }

    /**
     * Returns the stored list itself, not a copy; edits through it change the preset.
     */
    public List<String> getGroupByRowFields() {
        return groupByRowFields;
    }

    public List<String> getGroupByColFields() {
        return groupByColFields;
    }

    public List<String> getAggregateFields() {
        return aggregateFields;
    }

    public Map<String, FilterCriteria<?>> getFilters() {
        return filters;
    }

    /**
     * Replaces the map reference, so the passed map's own iteration order is what is kept from
     * then on.
     */
    public void setFilters(Map<String, FilterCriteria<?>> filters) {
        this.filters = filters;
    }
}
