/*
 * Describes how to read and write one value on an object by reflection, either through a named
 * field or through a named getter and setter pair. A non-empty field name selects field access;
 * otherwise the getter and setter names are used. The mode is fixed by the constructor, since none
 * of the three names gets a setter. equals and hashCode compare all three names and treat two
 * nulls as equal.
 */
package resto.back.store;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.utils.reflect.ReflectionUtil;

@DataClass
public class ProductGroupChildrenFillInfo {

    @ConverterProperties(createSetter = false)
    @Nullable
    private String fieldName;

    @ConverterProperties(createSetter = false)
    @Nullable
    private String getterName;

    @ConverterProperties(createSetter = false)
    @Nullable
    private String setterName;

    /**
     * Leaves all three names null, which selects getter and setter access.
     */
    protected ProductGroupChildrenFillInfo() {
    }

    public ProductGroupChildrenFillInfo(@Nullable @NonNls String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Leaves fieldName null, so every read goes through the getter and every write through the
     * setter.
     */
    public ProductGroupChildrenFillInfo(@Nullable @NonNls String getterName, @Nullable @NonNls String setterName) {
        this.getterName = getterName;
        this.setterName = setterName;
    }

    @Nullable
    public String getFieldName() {
        return fieldName;
    }

    @Nullable
    public String getGetterName() {
        return getterName;
    }

    @Nullable
    public String getSetterName() {
        return setterName;
    }

    /**
     * true, если данные можно получить или установить через поле {@link #fieldName}
     */
    public boolean isFillByField() {
        // An empty string counts as absent, the same as null.
        return StringUtils.isNotEmpty(fieldName);
    }

    public boolean isFillBySetter() {
        // The exact complement of isFillByField; there is no third mode.
        return !isFillByField();
    }

    public Object getValue(Object target) {
        Object result;
        if (isFillByField()) {
            result = ReflectionUtil.getFieldByReflection(target, fieldName);
        } else {
            // The getter is called with no arguments, and its return value is passed through as
            // the result.
            result = ReflectionUtil.callMethodByReflection(target, getterName);
        }
        return result;
    }

    public void setValue(Object target, Object value) {
        if (isFillByField()) {
            ReflectionUtil.setFieldByReflection(target, fieldName, value);
        } else {
            // value is passed as the single argument to the method named by setterName.
            ReflectionUtil.callMethodByReflection(target, setterName, value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ProductGroupChildrenFillInfo that = (ProductGroupChildrenFillInfo) o;

        if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null)
            return false;
        if (getterName != null ? !getterName.equals(that.getterName) : that.getterName != null)
            return false;
        //noinspection SimplifiableIfStatement
        if (setterName != null ? !setterName.equals(that.setterName) : that.setterName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 combination, with a null name contributing 0. Two
        // instances that are equal under equals therefore always get the same hash.
        int result = fieldName != null ? fieldName.hashCode() : 0;
        result = 31 * result + (getterName != null ? getterName.hashCode() : 0);
        result = 31 * result + (setterName != null ? setterName.hashCode() : 0);
        return result;
    }
}
