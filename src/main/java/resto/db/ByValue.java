package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Объект, передаваемый по значению (целиком, а не ссылкой на сущность из кэша).
 */
@DataClass
public class ByValue<T> {

    /**
     * Null only after the no-argument constructor. The public constructor and the factories take a
     * non-null value.
     */
    private T value;

    @ConstructorWithoutArgs
    protected ByValue() {
    }

    public ByValue(@NotNull T value) {
        this.value = value;
    }

    @NotNull
    public static <T> ByValue<T> wrap(@NotNull T value) {
        return new ByValue<>(value);
    }

    @Nullable
    public static <T> ByValue<T> nullSafeWrap(@Nullable T value) {
        // Null stays null instead of being wrapped.
        return value == null ? null : new ByValue<>(value);
    }

    /** Оборачивает глубокую копию сущности (с тем же идентификатором). */
    @NotNull
    public static <T extends Entity> ByValue<T> deepCloneAndWrap(@NotNull T entity) {
        // The copy keeps the original id but is a separate object from the cached entity.
        return new ByValue<>(entity.<T>deepClone(entity.getId()));
    }

    public T value() {
        return value;
    }

    @Override
    public String toString() {
        return "ByValue{" + value + "}";
    }
}
