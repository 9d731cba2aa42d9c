/*
 * Copies the schema-relevant attributes of a JPA Column annotation into a value object. It has
 * field-by-field equality, hashing and a readable toString, so two column declarations can be
 * compared or used as map keys without keeping the annotation.
 */
package resto.model;

import java.util.Objects;

import javax.persistence.Column;

import org.jetbrains.annotations.NotNull;

/**
 * Attributes of a {@link Column} annotation that affect the database schema.
 */
public class ColumnInfo {

    private String name;
    private boolean unique;
    /**
     * Defaults to true so an instance from the no-argument constructor matches the annotation's
     * own default. The other fields keep Java defaults: null strings, false and 0.
     */
    private boolean nullable = true;
    private String columnDefinition;
    private int length;
    private int precision;
    private int scale;

    protected ColumnInfo() {
    }

    public ColumnInfo(@NotNull Column column) {
        this.name = column.name();
        this.unique = column.unique();
        this.nullable = column.nullable();
        this.columnDefinition = column.columnDefinition();
        this.length = column.length();
        this.precision = column.precision();
        this.scale = column.scale();
    }

    public String getName() {
        return name;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getColumnDefinition() {
        return columnDefinition;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ColumnInfo)) {
            return false;
        }
        final ColumnInfo that = (ColumnInfo) o;
        // Compares the primitives first and then the two strings with Objects.equals, so a null
        // name or columnDefinition on both sides counts as equal.
        return unique == that.unique && nullable == that.nullable && length == that.length
                && precision == that.precision && scale == that.scale
                && Objects.equals(name, that.name) && Objects.equals(columnDefinition, that.columnDefinition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, unique, nullable, columnDefinition, length, precision, scale);
    }

    @Override
    public String toString() {
        // The %d slots take the int fields, and a null name or columnDefinition prints as the word
        // null.
        return String.format("@Column(name=%s, unique=%s, nullable=%s, columnDefinition=%s, length=%d, precision=%d, scale=%d)",
                name, unique, nullable, columnDefinition, length, precision, scale);
    }
}
