/*
 * Display text held either as a resource key, translated each time it is read, or as custom text,
 * together with the key it started from. Setting custom text drops the current key but keeps the
 * default key, so the resource the value came from is still known. Equality and hashing use all
 * three fields. A translated value and custom text with the same wording are therefore not equal.
 */
package resto.db;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

/**
 * Локализуемое значение: либо ключ ресурса (текст берётся на языке сервера), либо заданный
 * пользователем текст. defaultResourceId помнит исходный ключ, даже если текст изменён.
 */
@DataClass
public class LocalizableValue implements Serializable {

    /**
     * Read by getValue only while currentResourceId is null. In the two-argument constructor it
     * serves as fallback text.
     */
    @DefaultNull
    @Nullable
    private String customValue;

    @DefaultNull
    @Nullable
    private String currentResourceId;

    /**
     * Set only by constructors. setCustomValue never clears it.
     */
    @DefaultNull
    @Nullable
    private String defaultResourceId;

    @ConstructorWithoutArgs
    protected LocalizableValue() {
    }

    /**
     * Holds custom text only, with both keys null.
     */
    public LocalizableValue(@Nullable String customValue) {
        this.customValue = customValue;
    }

    public LocalizableValue(@NotNull LocalizedMessages resourceId) {
        // Holds a key only, with no fallback text.
        this(resourceId.getResId(), null);
    }

    /** Ключ ресурса (может быть null) и текст на случай, когда ключа нет. */
    public LocalizableValue(@Nullable String resourceId, @Nullable String customValue) {
        this.currentResourceId = resourceId;
        this.defaultResourceId = resourceId;
        this.customValue = customValue;
    }

    public LocalizableValue(@NotNull LocalizableValue other) {
        this.customValue = other.customValue;
        this.currentResourceId = other.currentResourceId;
        this.defaultResourceId = other.defaultResourceId;
    }

    /** Текст: перевод ключа ресурса, если он задан, иначе пользовательский текст. */
    public String getValue() {
        // Built from key R and then given setCustomValue("Tea"), this returns "Tea".
        // getCurrentResourceId is then null, while getDefaultResourceId is still R.
        return currentResourceId != null ? LocalizationUtil.getMessage(currentResourceId) : customValue;
    }

    /** Задаёт пользовательский текст; ключ ресурса перестаёт действовать. */
    public void setCustomValue(@Nullable String customValue) {
        this.customValue = customValue;
        // Clearing the key is what makes getValue return the custom text. setCustomValue(null)
        // therefore makes getValue return null.
        this.currentResourceId = null;
    }

    @Nullable
    public String getCustomValue() {
        return customValue;
    }

    @Nullable
    public String getCurrentResourceId() {
        return currentResourceId;
    }

    @Nullable
    public String getDefaultResourceId() {
        return defaultResourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalizableValue)) {
            return false;
        }
        LocalizableValue that = (LocalizableValue) o;
        return Objects.equals(customValue, that.customValue)
                && Objects.equals(currentResourceId, that.currentResourceId)
                && Objects.equals(defaultResourceId, that.defaultResourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(customValue, currentResourceId, defaultResourceId);
    }

    @Override
    public String toString() {
        // Returns the same text as getValue. That is null when neither a key nor custom text is
        // set.
        return getValue();
    }
}
