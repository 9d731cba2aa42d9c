/*
 * Filter holding one value of type T, read and replaced through its accessors; toString shows the
 * concrete class name and the value.
 */
package resto.back.reports.olap.engine.impl.filter;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.db.DataClassEntityField;

/**
 * Фильтр: значение поля равно заданному.
 */
@DataClassEntityField
public class FilterSingleValueCriteria<T> extends FilterCriteria<T> {
    /**
     * May hold an enum constant or, after localizeFilterValues, its localized name as a string.
     */
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + value + "]";
    }
}
