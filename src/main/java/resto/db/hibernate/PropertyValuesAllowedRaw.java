/*
 * A property whose IN condition accepts collections that contain null. Nulls are removed before
 * Restrictions.in is built, and for an optional property any null adds an OR IS NULL alternative.
 * The flag chosen by the factory is kept across tableAlias.
 */
package resto.db.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Свойство, условие IN по которому строится из обычной коллекции значений, в том числе
 * содержащей null. Для необязательного свойства null среди значений означает "или свойство
 * не задано", для прежнего (legacy) - отбрасывается.
 */
public class PropertyValuesAllowedRaw<T> extends Property<T> {

    private final boolean optional;

    private PropertyValuesAllowedRaw(Property<T> property, boolean optional) {
        super(property);
        this.optional = optional;
    }

    public static <T> PropertyValuesAllowedRaw<T> ofOptionalProperty(Property<T> property) {
        return new PropertyValuesAllowedRaw<>(property, true);
    }

    public static <T> PropertyValuesAllowedRaw<T> ofLegacy(Property<T> property) {
        return new PropertyValuesAllowedRaw<>(property, false);
    }

    @Override
    public PropertyValuesAllowedRaw<T> tableAlias(String alias) {
        return new PropertyValuesAllowedRaw<>(super.tableAlias(alias), optional);
    }

    @Override
    public Criterion isIn(Collection<? extends T> values) {
        // Works on a copy, so removeIf never changes the caller's collection.
        final Collection<T> notNullValues = new ArrayList<>(values);
        notNullValues.removeIf(Objects::isNull);
        final Criterion in = notNullValues.isEmpty()
                ? RestrictionUtils.FALSE_CRITERION
                : Restrictions.in(getName(), notNullValues);
        // Fewer non-null values than inputs means at least one null was present. Example: [a,
        // null] gives IN (a) OR IS NULL when optional and IN (a) for legacy; [null] alone gives
        // FALSE OR IS NULL, which matches only unset rows.
        if (optional && notNullValues.size() < values.size()) {
            return Restrictions.or(in, isNull());
        }
        return in;
    }
}
