package resto.back.reports.olap.engine;

import resto.db.DataClassEntityField;

/**
 * Условие фильтра OLAP-отчёта по одному полю.
 *
 * @param <T> тип значений поля
 */
@DataClassEntityField
public abstract class FilterCriteria<T> {
}
