package resto.utils.adapters;

import org.jetbrains.annotations.Nullable;

/**
 * Логическое значение для атрибутов аннотаций, где нужен вариант "не задано" (NULL).
 */
public enum BooleanEnum {
    TRUE(Boolean.TRUE),
    FALSE(Boolean.FALSE),
    /**
     * Annotation attributes cannot be null, so this constant stands for an unset value.
     */
    NULL(null);

    @Nullable
    private final Boolean value;

    BooleanEnum(@Nullable Boolean value) {
        this.value = value;
    }

    /**
     * @return значение; null для {@link #NULL}
     */
    @Nullable
    public Boolean getBoolean() {
        return value;
    }
}
