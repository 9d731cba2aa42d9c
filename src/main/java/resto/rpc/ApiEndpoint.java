/*
 * Immutable description of one API entry point: its type (JSP, API_V3 or RPC), its request path
 * and, optionally, the class and method that serve it. The two-argument constructor leaves class
 * and method null for entries that have no service method.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Точка входа API: путь запроса и, для методов сервисов, класс и метод.
 */
public class ApiEndpoint {

    public enum ApiEndpointType {
        JSP,
        API_V3,
        RPC
    }

    @NotNull
    private final ApiEndpointType type;
    @NotNull
    private final String path;
    @Nullable
    private final String className;
    @Nullable
    private final String methodName;

    public ApiEndpoint(@NotNull ApiEndpointType type, @NotNull String path) {
        this(type, path, null, null);
    }

    public ApiEndpoint(@NotNull ApiEndpointType type, @NotNull String path, @Nullable String className,
                       @Nullable String methodName) {
        this.type = type;
        this.path = path;
        this.className = className;
        this.methodName = methodName;
    }

    @NotNull
    public ApiEndpointType getType() {
        return type;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    @Nullable
    public String getClassName() {
        return className;
    }

    @Nullable
    public String getMethodName() {
        return methodName;
    }

    @Override
    public String toString() {
        // Shows only type and path, e.g. "RPC /services/x"; class and method are omitted.
        return type + " " + path;
    }
}
