package resto.back.reports.olap.engine.impl.filter;

import resto.db.DataClassEntityField;

/**
 * Фильтр: значение поля входит в набор.
 */
@DataClassEntityField
public class FilterIncludeValuesCriteria<T> extends FilterValuesSetCriteria<T> {
}
