/*
 * Keeps validation errors as a list of messages in the order they arrive; getErrors joins them one
 * per line, with the optional header first.
 */
package resto.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Список ошибок валидации с необязательным заголовком.
 */
public class SimpleValidationInfo implements ValidationInfo {

    private final List<String> errors = new ArrayList<>();

    @Nullable
    private String errorsHeader;

    @Override
    public void error(@NotNull String message) {
        errors.add(message);
    }

    @Override
    public void error(@NotNull String message, @Nullable Throwable cause) {
        // Only the message is stored; the cause is not kept anywhere.
        errors.add(message);
    }

    /**
     * Добавить одну ошибку: заголовок и по строке на каждый элемент, если элементы есть.
     */
    public void tryAddErrors(@NotNull Collection<String> items, @NotNull String header) {
        if (!items.isEmpty()) {
            // The whole block becomes one list entry; for example, header "Missing:" with items a
            // and b becomes "Missing:\na\nb", and nothing is added for an empty collection.
            error(header + "\n" + String.join("\n", items));
        }
    }

    public void setErrorsHeader(@Nullable String errorsHeader) {
        this.errorsHeader = errorsHeader;
    }

    @Override
    public boolean isError() {
        return !errors.isEmpty();
    }

    @NotNull
    public List<String> getErrorsList() {
        return Collections.unmodifiableList(errors);
    }

    @NotNull
    @Override
    public String getErrors() {
        final String text = String.join("\n", errors);
        // The header is added even when the list is empty, and then the result is the header
        // followed by a newline.
        return errorsHeader == null ? text : errorsHeader + "\n" + text;
    }

    @Override
    public String toString() {
        return getErrors();
    }
}
