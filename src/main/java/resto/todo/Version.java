package resto.todo;

/**
 * Версия локальной сборки: ею заменяется версия с major 0 и отсутствующий класс версии сборки (resto.$V).
 * Номер сборки 0 — "custom" (см. {@link resto.Version#getShortDescription()}).
 */
public final class Version {
    /**
     * Four dot-separated parts with major 1, so this replacement never itself has major 0.
     */
    public static final String LOCAL_VERSION_LONG = "1.0.0.0";

    private Version() {
    }
}
