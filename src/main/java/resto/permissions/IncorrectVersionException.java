package resto.permissions;

/**
 * Базовый класс для исключений, означающих несовместимость версии ресто-клиента и ресто-сервера. Выбрасывается,
 * когда версия клиента не соответствует версии сервер-приложения.
 */
public class IncorrectVersionException extends AuthException {
    /**
     * Extends AuthException, so version mismatches fail authorization like other auth errors.
     */
    public IncorrectVersionException(final String message) {
        super(message);
    }
}
