package resto.back.reports.olap.engine.impl.filter;

import resto.db.DataClassEntityField;

/**
 * Фильтр: значение поля не входит в набор.
 */
@DataClassEntityField
public class FilterExcludeValuesCriteria<T> extends FilterValuesSetCriteria<T> {
}
