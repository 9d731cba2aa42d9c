/*
 * Turns a JPA AttributeOverride annotation into a plain value object: the overridden attribute
 * name and a ColumnInfo built from the annotation's nested column. Two overrides are equal when
 * the name and every column attribute match. The no-argument constructor leaves both fields null.
 */
package resto.model;

import java.util.Objects;

import javax.persistence.AttributeOverride;

import org.jetbrains.annotations.NotNull;

/**
 * An {@link AttributeOverride} of an embedded field: the overridden attribute and its column.
 */
public class AttributeOverrideInfo {

    private String name;
    private ColumnInfo column;

    protected AttributeOverrideInfo() {
    }

    /**
     * Copies the annotation's values here, so the getters and equality afterwards read only these
     * two fields.
     */
    public AttributeOverrideInfo(@NotNull AttributeOverride attributeOverride) {
        this.name = attributeOverride.name();
        this.column = new ColumnInfo(attributeOverride.column());
    }

    public String getName() {
        return name;
    }

    public ColumnInfo getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttributeOverrideInfo)) {
            return false;
        }
        final AttributeOverrideInfo that = (AttributeOverrideInfo) o;
        return Objects.equals(name, that.name) && Objects.equals(column, that.column);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, column);
    }

    @Override
    public String toString() {
        return "@AttributeOverride(name=" + name + ", column=" + column + ")";
    }
}
