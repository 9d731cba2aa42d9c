package resto.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Сборщик ошибок и предупреждений валидации запроса REST API v3. Каждый сборщик отвечает за
 * узел запроса с путем {@code xPath}; вложенные сборщики ({@link #array}) пишут в общие списки.
 */
public class RestApiV3ErrorInfo {

    @NotNull
    private final String xPath;
    @NotNull
    private final List<RestApiError> errors;
    @NotNull
    private final List<RestApiError> warnings;

    private RestApiV3ErrorInfo(@NotNull String xPath, @NotNull List<RestApiError> errors,
                               @NotNull List<RestApiError> warnings) {
        this.xPath = xPath;
        this.errors = errors;
        this.warnings = warnings;
    }

    @NotNull
    public static RestApiV3ErrorInfo instance(@NotNull String xPath) {
        return new RestApiV3ErrorInfo(xPath, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Добавляет ошибку поля {@code field} (или самого узла, если {@code null}); функция получает путь к полю.
     */
    public void error(@Nullable String field, @NotNull Function<String, RestApiError> error) {
        errors.add(error.apply(getPath(field)));
    }

    /**
     * Добавляет предупреждение поля {@code field} (или самого узла, если {@code null}).
     */
    public void warn(@Nullable String field, @NotNull Function<String, RestApiError> warning) {
        warnings.add(warning.apply(getPath(field)));
    }

    /**
     * Сборщик для элемента {@code index} массива {@code field}.
     */
    @NotNull
    public RestApiV3ErrorInfo array(@NotNull String field, int index) {
        // The nested collector shares this collector's error and warning lists, so anything it
        // records also appears in getErrors and getWarnings here. Example: path "/order", field
        // "items" and index 2 give "/order/items[2]".
        return new RestApiV3ErrorInfo(String.format("%s[%d]", getPath(field), index), errors, warnings);
    }

    @NotNull
    private String getPath(@Nullable String field) {
        // A null field addresses the node itself. Otherwise the field is appended after a slash,
        // so "/order" with "sum" gives "/order/sum".
        return field == null ? xPath : xPath + "/" + field;
    }

    @NotNull
    public String getxPath() {
        return xPath;
    }

    @NotNull
    public List<RestApiError> getErrors() {
        // Returns the shared list itself, not a copy, and nested collectors keep adding to it.
        return errors;
    }

    @NotNull
    public List<RestApiError> getWarnings() {
        return warnings;
    }
}
