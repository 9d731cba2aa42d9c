/*
 * Base for mapped values that pair a stored value, supplied by subclasses through getValue, with
 * an enabled flag; the flag decides whether getOrElse returns that value or a fallback, while
 * getRaw ignores it.
 */
package resto.utils;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

/**
 * Значение с признаком «включено»: выключенное значение хранится, но не применяется.
 */
@MappedSuperclass
@AccessType("field")
public abstract class Switchable<T> {
    /**
     * Fixed at construction; the no-argument constructor sets it to false.
     */
    private final boolean enabled;

    protected Switchable() {
        enabled = false;
    }

    protected Switchable(boolean enabled) {
        this.enabled = enabled;
    }

    @Nullable
    protected abstract T getValue();

    public boolean isEnabled() {
        return enabled;
    }

    /** Хранимое значение независимо от признака. */
    @Nullable
    public T getRaw() {
        return getValue();
    }

    /** Значение, если включено, иначе defaultValue. */
    @Nullable
    public T getOrElse(@Nullable T defaultValue) {
        // When disabled, the stored value is not read and defaultValue is returned, even if it is
        // null.
        return enabled ? getValue() : defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass makes values of different subclasses unequal, even with the same flag and
        // value.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Switchable<?> that = (Switchable<?>) o;
        return enabled == that.enabled && java.util.Objects.equals(getValue(), that.getValue());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(enabled, getValue());
    }

    @Override
    public String toString() {
        // For example, a disabled value 5 prints as "disabled 5".
        return (enabled ? "enabled " : "disabled ") + getValue();
    }
}
