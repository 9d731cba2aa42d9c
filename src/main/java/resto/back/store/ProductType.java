/*
 * The kinds of product. Each kind fixes whether it is accountable, whether it may have assembly
 * charts, and a numeric code. Only GOODS and PETROL are accountable, and only DISH, PREPARED and
 * MODIFIER may have assembly charts.
 */
package resto.back.store;

import java.util.Arrays;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductType implements LocalizableName {
  GOODS(true, false, "Товар", 1),
  DISH(false, true, "Блюдо", 2),
  PREPARED(false, true, "Заготовка", 3),
  SERVICE(false, false, "Услуга", 4),
  MODIFIER(false, true, "Модификатор", 5),
  OUTER(false, false, "Внешние товары", 6),
  @Deprecated PETROL(true, false, "Топливо", 7),
  RATE(false, false, "Тариф", 8);

  private boolean accountable;
  // Может ли продукт этого типа иметь технологические карты
  private boolean mayHaveAssemblyCharts;
  /**
   * The codes run from 1 to 8 in declaration order.
   */
  private int code;

  ProductType(boolean accountable, boolean mayHaveAssemblyCharts, String name, int code) {
    this.accountable = accountable;
    this.mayHaveAssemblyCharts = mayHaveAssemblyCharts;
    this.code = code;
  }

  public boolean isAccountable() {
    return accountable;
  }

  public boolean mayHaveAssemblyCharts() {
    return mayHaveAssemblyCharts;
  }

  public int getCode() {
    return code;
  }

  /**
   * A membership test over the varargs. An empty call returns false. Example: DISH.isAnyOf(DISH,
   * PREPARED) is true, and SERVICE.isAnyOf(GOODS) is false.
   */
  public boolean isAnyOf(ProductType... productTypes) {
    return Arrays.asList(productTypes).contains(this);
  }
}
