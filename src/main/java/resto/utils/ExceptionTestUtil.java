package resto.utils;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Тестовые исключения для проверки обработки ошибок (включаются настройкой allow-test-exceptions):
 * исключение бросается, если одно из значений содержит {@link #TEST_EXCEPTION_MARKER}.
 */
public final class ExceptionTestUtil {
    public static final String TEST_EXCEPTION_MARKER = "TEST_EXCEPTION";

    private ExceptionTestUtil() {
    }

    /**
     * A null array checks nothing and null elements are skipped. Matching uses toString, so any
     * object whose text contains the marker throws.
     */
    public static void assertNewTestException(@Nullable Object... values) {
        if (values == null) {
            return;
        }
        for (Object value : values) {
            if (value != null && value.toString().contains(TEST_EXCEPTION_MARKER)) {
                throw RestoException.format("Test exception requested by value '%s'", value);
            }
        }
    }
}
