/*
 * Keeps per-thread logging context in the log4j MDC under fixed keys. Every setter goes through
 * put, which removes the key on null instead of storing it. The request token is set only together
 * with its short form, so both keys are set or cleared as a pair. forgetContext clears the
 * thread's whole MDC, including keys set by other code.
 */
package resto.utils.log4j;

import java.util.UUID;

import org.apache.log4j.MDC;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.exceptions.StacktraceWrapperException;

/**
 * Контекст логирования потока (log4j MDC): токен запроса, пользователь, вызываемый метод.
 */
public final class MdcUtils {
    public static final String REQUEST_TOKEN = "requestToken";
    public static final String SHORT_REQUEST_TOKEN = "shortRequestToken";
    public static final String USER_ID = "userId";
    public static final String USER_LOGIN = "userLogin";
    public static final String SERVICE_METHOD_NAME = "serviceMethodName";
    public static final String IS_REQUEST = "isRequest";
    /**
     * Holds an exception object rather than a string; getStacktraceWrapper reads it back with a
     * cast.
     */
    public static final String STACKTRACE_WRAPPER = "stacktraceWrapper";

    private static final int SHORT_TOKEN_LENGTH = 8;

    private MdcUtils() {
    }

    /** Задаёт новый случайный токен запроса. */
    public static void putRequestToken() {
        // Passes keepExisting as false, so any token already set is replaced.
        putRequestToken(UUID.randomUUID().toString(), false);
    }

    /**
     * Задаёт токен запроса.
     *
     * @param keepExisting не менять уже заданный токен
     */
    public static void putRequestToken(@Nullable String token, boolean keepExisting) {
        // With keepExisting true and a token already set, both keys stay as they are; a null token
        // with keepExisting false removes both.
        if (keepExisting && getRequestToken() != null) {
            return;
        }
        put(REQUEST_TOKEN, token);
        put(SHORT_REQUEST_TOKEN, token == null ? null : generateShortToken(token));
    }

    @Nullable
    public static String getRequestToken() {
        // The cast holds for values set by putRequestToken, which only stores strings.
        return (String) MDC.get(REQUEST_TOKEN);
    }

    public static String generateShortToken(Guid token) {
        return generateShortToken(token.toString());
    }

    /** Короткая форма токена для логов: первые знаки без дефисов. */
    public static String generateShortToken(String token) {
        String compact = token.replace("-", "");
        // Example: "12345678-9abc-def0-1234-56789abcdef0" gives "12345678"; a token shorter than 8
        // characters after removing hyphens, such as "ab-cd", gives "abcd".
        return compact.length() > SHORT_TOKEN_LENGTH ? compact.substring(0, SHORT_TOKEN_LENGTH) : compact;
    }

    public static void putUserId(@Nullable Guid userId) {
        put(USER_ID, userId == null ? null : userId.toString());
    }

    public static void putUserLogin(@Nullable String userLogin) {
        put(USER_LOGIN, userLogin);
    }

    public static void putServiceMethodName(@Nullable String serviceMethodName) {
        put(SERVICE_METHOD_NAME, serviceMethodName);
    }

    public static void putIsRequest(boolean isRequest) {
        // Stored as "true" or "false", so false stays in the context instead of removing the key.
        put(IS_REQUEST, Boolean.toString(isRequest));
    }

    public static void putStacktraceWrapper(@Nullable StacktraceWrapperException wrapper) {
        put(STACKTRACE_WRAPPER, wrapper);
    }

    @Nullable
    public static StacktraceWrapperException getStacktraceWrapper() {
        return (StacktraceWrapperException) MDC.get(STACKTRACE_WRAPPER);
    }

    /** Очищает весь контекст потока. */
    public static void forgetContext() {
        MDC.clear();
    }

    /**
     * Because null means removal, callers can clear a key by passing null to any setter.
     */
    private static void put(String key, @Nullable Object value) {
        if (value == null) {
            MDC.remove(key);
        } else {
            MDC.put(key, value);
        }
    }
}
