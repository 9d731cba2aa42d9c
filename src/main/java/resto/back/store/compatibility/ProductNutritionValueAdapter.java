/*
 * Converts Product XML between a flat form, which has four nutrition amounts directly on the
 * product, and a form that has a "nutritionValues" collection. upgrade moves the four amounts into
 * a one-item collection whose departments and productSize are null. downgrade picks at most one
 * item from the collection, writes its amounts back as flat properties and removes the collection.
 * Both directions always return true and report the same single class name.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

import static java.math.BigDecimal.ZERO;

public class ProductNutritionValueAdapter implements ModelChangeAdapter {
    /**
     * One set instance is returned by both getters.
     */
    private static final Set<String> CLASSES = Sets.newHashSet("Product");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue product) {
        // Each read also removes the flat property. A missing or null property becomes ZERO, so a
        // product with only energyAmount 120 upgrades to an item with energyAmount 120 and zero
        // for the other three amounts.
        final BigDecimal energyAmount = getNutritionValueAndDeleteProperty(product, "energyAmount");
        final BigDecimal fiberAmount = getNutritionValueAndDeleteProperty(product, "fiberAmount");
        final BigDecimal fatAmount = getNutritionValueAndDeleteProperty(product, "fatAmount");
        final BigDecimal carbohydrateAmount = getNutritionValueAndDeleteProperty(product, "carbohydrateAmount");

        final List<XMLValue> nutritionValues = new ArrayList<>();
        // Builds exactly one item, named "i", with null departments and productSize.
        final XMLValue nutritionValue = XMLValue.newEmptyValue("i");
        nutritionValue.createProperty("departments").makeNull();
        nutritionValue.createProperty("productSize").makeNull();
        nutritionValue.createProperty("energyAmount").setBigDecimalValue(energyAmount);
        nutritionValue.createProperty("fiberAmount").setBigDecimalValue(fiberAmount);
        nutritionValue.createProperty("fatAmount").setBigDecimalValue(fatAmount);
        nutritionValue.createProperty("carbohydrateAmount").setBigDecimalValue(carbohydrateAmount);
        nutritionValues.add(nutritionValue);

        // Sets the property's collection value to the one-item list, creating the property if it
        // is absent.
        product.getOrCreateProperty("nutritionValues").setCollectionValue(nutritionValues);
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue product) {
        final XMLValue nutritionValuesProperty = product.tryGetProperty("nutritionValues");
        // An absent or null collection leaves the product without any flat amounts.
        if (nutritionValuesProperty == null || nutritionValuesProperty.isNull()) {
            return true;
        }
        final List<XMLValue> valuesList = nutritionValuesProperty.getCollectionValue();
        XMLValue nutritionValueXml = null;
        // A single item is used as it is, whatever its departments or productSize hold.
        if (valuesList.size() == 1) {
            nutritionValueXml = valuesList.get(0);
        } else {
            // Only items whose productSize is absent or null are candidates. An item with no
            // departments becomes the main item, and one with departments becomes the department
            // item. A later candidate of the same kind overwrites an earlier one.
            XMLValue mainValue = null;
            XMLValue departmentValue = null;
            for (XMLValue xmlValue : valuesList) {
                final XMLValue departments = xmlValue.tryGetProperty("departments");
                final XMLValue productSize = xmlValue.tryGetProperty("productSize");

                if (productSize == null || productSize.isNull()) {
                    if (departments == null || departments.isNull()) {
                        mainValue = xmlValue;
                    } else {
                        departmentValue = xmlValue;
                    }
                }
            }
            // Collects distinct department ids from every item, including items that have a
            // productSize.
            final Collection<Guid> departmentIds = new HashSet<>();
            for (XMLValue xmlValue : valuesList) {
                final XMLValue departments = xmlValue.tryGetProperty("departments");
                if (departments != null && !departments.isNull()) {
                    final List<XMLValue> departmentsList = departments.getCollectionValue();
                    for (XMLValue department : departmentsList) {
                        Guid departmentId = department.getGuidValue();
                        departmentIds.add(departmentId);
                    }
                }
            }
            // With exactly one distinct department, the department item is preferred and the main
            // item is the fallback. With zero or several departments, only the main item is taken.
            // Example: main, A, and A-with-size give ids {A}, so the A item wins. Main, A and B
            // give two ids, so the main item wins.
            if (departmentIds.size() == 1) {
                if (departmentValue != null) {
                    nutritionValueXml = departmentValue;
                } else if (mainValue != null) {
                    nutritionValueXml = mainValue;
                }
            } else if (mainValue != null) {
                nutritionValueXml = mainValue;
            }
        }
        // No item chosen happens with an empty list, with only sized items, or with several
        // departments and no main item. In that case all four amounts become zero.
        if (nutritionValueXml == null) {
            product.createProperty("energyAmount").setBigDecimalValue(ZERO);
            product.createProperty("fiberAmount").setBigDecimalValue(ZERO);
            product.createProperty("fatAmount").setBigDecimalValue(ZERO);
            product.createProperty("carbohydrateAmount").setBigDecimalValue(ZERO);
        } else {
            // Reading also deletes the properties from the chosen item. That item is discarded
            // anyway when the collection is removed below.
            final BigDecimal energyAmount = getNutritionValueAndDeleteProperty(nutritionValueXml, "energyAmount");
            product.createProperty("energyAmount").setBigDecimalValue(energyAmount);
            final BigDecimal fiberAmount = getNutritionValueAndDeleteProperty(nutritionValueXml, "fiberAmount");
            product.createProperty("fiberAmount").setBigDecimalValue(fiberAmount);
            final BigDecimal fatAmount = getNutritionValueAndDeleteProperty(nutritionValueXml, "fatAmount");
            product.createProperty("fatAmount").setBigDecimalValue(fatAmount);
            final BigDecimal carbohydrateAmount = getNutritionValueAndDeleteProperty(nutritionValueXml, "carbohydrateAmount");
            product.createProperty("carbohydrateAmount").setBigDecimalValue(carbohydrateAmount);
        }

        product.tryDeleteProperty("nutritionValues");
        return true;
    }

    @Nullable
    private BigDecimal getNutritionValueAndDeleteProperty(XMLValue product, String propertyName) {
        final XMLValue property = product.tryGetProperty(propertyName);
        final BigDecimal fatAmount = property != null && !property.isNull()
                ? property.getBigDecimalValue()
                : ZERO;
        product.tryDeleteProperty(propertyName);
        return fatAmount;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ProductNutritionValueAdapter";
    }
}
