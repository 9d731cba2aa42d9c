/*
 * Converts the XML form of ItemSaleEventDiscount between the boolean isCombo property and the
 * integer comboAmount property. The same class is listed as both upgradeable and downgradeable.
 */
package resto.front.order.discount.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ItemSaleEventDiscountComboNameComboSizeAdapter implements ModelChangeAdapter {

  @NotNull
  @Override
  public Set<String> getDowngradeableClasses() {
    return Collections.singleton("ItemSaleEventDiscount");
  }

  @NotNull
  @Override
  public Set<String> getUpgradeableClasses() {
    return Collections.singleton("ItemSaleEventDiscount");
  }

  @Override
  public boolean upgrade(@NotNull XMLValue entity) {
    // old property
    if (entity.containsProperty("isCombo") && !entity.containsProperty("comboAmount")) {
      // A true flag becomes an amount of 1 and false becomes 0. The check above skips entities
      // that already carry comboAmount, so an existing amount is never overwritten.
      int comboAmount = entity.getProperty("isCombo").getBooleanValue() ? 1 : 0;
      entity.createProperty("comboAmount").setIntValue(comboAmount);
      return true;
    }
    return false;
  }

  @Override
  public boolean downgrade(@NotNull XMLValue entity) {
    // new property
    if (!entity.containsProperty("comboAmount")) {
      return false;
    }
    // Any positive amount maps to true (2 gives true, 0 gives false), so the exact amount does not
    // survive a downgrade.
    boolean isCombo = entity.getProperty("comboAmount").getIntValue() > 0;
    entity.tryCreateProperty("isCombo").setBooleanValue(isCombo);
    return true;
  }

  @Override
  @NotNull
  public String getChangeId() {
    return ItemSaleEventDiscountComboNameComboSizeAdapter.class.getSimpleName();
  }
}
