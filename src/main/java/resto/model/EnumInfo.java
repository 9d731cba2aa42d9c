/*
 * Extends the class description with the enum's constant names, kept in a sorted set so they print
 * alphabetically rather than in declaration order.
 */
package resto.model;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Representation of an enum class
 */
public class EnumInfo extends ClassInfo {
    private java.util.Set<String> values = new TreeSet<>();

    public EnumInfo(Class clazz) {
        super(clazz);
    }

    public EnumInfo() {
    }

    public Collection<String> getValues() {
        return values;
    }

    public void setValues(Collection<String> values) {
        // Copies into a new TreeSet, so duplicates collapse and the caller's collection is not
        // kept.
        this.values = new TreeSet<>(values);
    }

    @Override
    public String toString() {
        return "enum " + getName() + "[" + Joiner.on(", ").join(getValues()) + "]";
    }
}
