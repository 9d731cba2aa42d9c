/*
 * Carries the validation settings for one call: whether warnings are reported, whether XML
 * characters are checked, and which warnings the caller chose to suppress. Of these, only the
 * suppression set can change after construction.
 */
package resto.validate;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Настройки валидации текущего вызова сервиса.
 */
public class ValidationContext {

    private final boolean enableWarnings;
    private final boolean enableValidationOfXmlCharacters;
    /**
     * EnumSet ignores duplicates, so adding the same warning twice leaves a single entry.
     */
    private final Set<ValidationWarning> suppressWarnings = EnumSet.noneOf(ValidationWarning.class);

    public ValidationContext(boolean enableWarnings, boolean enableValidationOfXmlCharacters) {
        this.enableWarnings = enableWarnings;
        this.enableValidationOfXmlCharacters = enableValidationOfXmlCharacters;
    }

    public boolean isEnableWarnings() {
        return enableWarnings;
    }

    public boolean isEnableValidationOfXmlCharacters() {
        return enableValidationOfXmlCharacters;
    }

    /**
     * @return изменяемый набор подавленных предупреждений
     */
    @NotNull
    public Set<ValidationWarning> getSuppressWarnings() {
        // Returned by reference, so adding to the returned set changes this context directly.
        return suppressWarnings;
    }

    public void addSuppressWarnings(@NotNull Collection<ValidationWarning> warnings) {
        suppressWarnings.addAll(warnings);
    }
}
