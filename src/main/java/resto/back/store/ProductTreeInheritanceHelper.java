/*
 * Copies values down the product tree into entities whose fields still hold a default. The map
 * given to the constructor names the fields, read and written by reflection, together with their
 * default values. Only the map's keys are processed. For each such field that equals its default,
 * the code walks up the parent groups and copies the first non-default value into the entity
 * inside updating()/update().
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.util.Map;

import resto.utils.reflect.ReflectionUtil;

public class ProductTreeInheritanceHelper {

  private final Map<String, Object> fieldsDefaultValues;

  public ProductTreeInheritanceHelper(Map<String, Object> fieldsDefaultValues) {
    this.fieldsDefaultValues = fieldsDefaultValues;
  }

  public void inheritValuesIfDefault(Iterable<? extends ProductTreeEntity> entities) {
    for (ProductTreeEntity product : entities) {
      inheritValuesIfDefault(product);
    }
  }

  public void inheritValuesIfDefault(ProductTreeEntity product) {
    for (String field : fieldsDefaultValues.keySet()) {
      inheritValueIfDefault(product, field);
    }
  }

  protected boolean isDefaultValue(String field, Object value) {
    // Objects.equal treats two nulls as equal, so a null default matches a null field value.
    return Objects.equal(value, fieldsDefaultValues.get(field));
  }

  private void inheritValueIfDefault(ProductTreeEntity product, String field) {
    // A field that already differs from its default is left alone; only default-valued fields look
    // upward.
    if (isDefaultValue(field,ReflectionUtil.<Object>getFieldByReflection(product, field))){
      ProductGroup group = product.getParent();
      while (group != null){
        @SuppressWarnings("unchecked")
        Object groupValue = ReflectionUtil.getFieldByReflection(group,field);
        // The closest ancestor with a non-default value wins. If every ancestor also holds the
        // default, the product is not touched at all.
        if (!isDefaultValue(field,groupValue)){
          product.updating();
          ReflectionUtil.setFieldByReflection(product, field, groupValue);
          product.update();
          // Returning here stops the walk, so groups farther up can never override the nearest
          // one.
          return;
        }
        group = group.getParent();
      }
    }
  }
}
