/*
 * Wraps a parent ValidationInfo so that every error reported for a nested object is stored in the
 * parent with a fixed prefix, while the error state and text are read from the parent.
 */
package resto.validate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ошибки вложенного объекта: добавляются в родительский накопитель с префиксом пути.
 */
public class ChildValidationInfo implements ValidationInfo {

    @NotNull
    private final ValidationInfo parent;
    @NotNull
    private final String prefix;

    public ChildValidationInfo(@NotNull ValidationInfo parent, @NotNull String prefixFormat, Object... args) {
        this.parent = parent;
        // With no args, the prefix is used as is, so a '%' in it is not treated as a format;
        // ("items[%d].", 2) gives "items[2].".
        this.prefix = args.length == 0 ? prefixFormat : String.format(prefixFormat, args);
    }

    @Override
    public void error(@NotNull String message) {
        parent.error(prefix + message);
    }

    @Override
    public void error(@NotNull String message, @Nullable Throwable cause) {
        parent.error(prefix + message, cause);
    }

    @Override
    public boolean isError() {
        // Reflects every error in the parent, not only those added through this child.
        return parent.isError();
    }

    @NotNull
    @Override
    public String getErrors() {
        return parent.getErrors();
    }
}
