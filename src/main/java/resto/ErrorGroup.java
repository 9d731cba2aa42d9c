package resto;

/**
 * Группа ошибки, по которой клиент решает, как показать её пользователю.
 */
public enum ErrorGroup {
    BACK,
    BACK_WARN;

    /**
     * true gives BACK_WARN and false gives BACK; no other group is produced here.
     */
    public static ErrorGroup of(boolean warning) {
        return warning ? BACK_WARN : BACK;
    }
}
