package resto.db.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Условие IN по свойству, принимающее коллекцию значений любого (в том числе сырого) типа.
 * Для необязательного свойства null среди значений означает "или свойство не задано".
 */
public class PropertyValuesAllowedRaw<T> {

    private final Property<T> property;
    private final boolean optional;

    private PropertyValuesAllowedRaw(Property<T> property, boolean optional) {
        this.property = property;
        this.optional = optional;
    }

    public static <T> PropertyValuesAllowedRaw<T> ofOptionalProperty(Property<T> property) {
        return new PropertyValuesAllowedRaw<>(property, true);
    }

    public static <T> PropertyValuesAllowedRaw<T> ofLegacy(Property<T> property) {
        return new PropertyValuesAllowedRaw<>(property, false);
    }

    public PropertyValuesAllowedRaw<T> tableAlias(String alias) {
        return new PropertyValuesAllowedRaw<>(property.tableAlias(alias), optional);
    }

    public Criterion isIn(Collection<?> values) {
        final Collection<Object> notNullValues = new ArrayList<>(values);
        notNullValues.removeIf(Objects::isNull);
        final Criterion in = notNullValues.isEmpty()
                ? RestrictionUtils.FALSE_CRITERION
                : Restrictions.in(property.getName(), notNullValues);
        if (optional && notNullValues.size() < values.size()) {
            return Restrictions.or(in, property.isNull());
        }
        return in;
    }

    public Criterion isNull() {
        return property.isNull();
    }

    @Override
    public String toString() {
        return property.toString();
    }
}
