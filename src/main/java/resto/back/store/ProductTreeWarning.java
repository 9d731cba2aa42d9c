package resto.back.store;

import resto.db.DataClass;

/**
 * Declaration order fixes ordinal(), so new constants belong at the end.
 */
@DataClass
public enum ProductTreeWarning {
  EMPTY_ASSEMBLY_CHART,
  ASSEMBLY_CHART_CONTAINS_DELETED_ITEMS,
  GROUP_HAS_WARNINGS,

  MISSED_ASSEMBLY_CHART, //нет тех. карты
  WRONG_WRITEOFF_STRATEGY //неправильная стратегия списания
}
