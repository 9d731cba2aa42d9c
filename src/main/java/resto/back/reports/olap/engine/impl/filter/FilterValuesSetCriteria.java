/*
 * Abstract filter over a collection of values, starting as an empty ArrayList; subclasses decide
 * between inclusion and exclusion.
 */
package resto.back.reports.olap.engine.impl.filter;

import java.util.ArrayList;
import java.util.Collection;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.db.DataClassEntityField;

/**
 * Фильтр по набору значений поля.
 */
@DataClassEntityField
public abstract class FilterValuesSetCriteria<T> extends FilterCriteria<T> {
    private Collection<T> values = new ArrayList<>();

    public Collection<T> getValues() {
        return values;
    }

    /**
     * Stores the passed collection itself, so later changes to it are seen by this filter.
     */
    public void setValues(Collection<T> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
