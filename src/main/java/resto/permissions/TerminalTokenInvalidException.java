package resto.permissions;

import resto.db.Guid;
import resto.localization.generated.RestoServerResources;

/**
 * Токен терминала не передан или не совпадает с выданным.
 */
public class TerminalTokenInvalidException extends AuthException {

    public TerminalTokenInvalidException(String message) {
        super(message);
    }

    /**
     * Private: instances come only from the two factory methods.
     */
    private TerminalTokenInvalidException(RestoServerResources resId, Object... args) {
        super(resId, args);
    }

    /**
     * С локализованным сообщением для пользователя.
     */
    public static TerminalTokenInvalidException create(String terminalId, Guid tokenId) {
        return new TerminalTokenInvalidException(RestoServerResources.Auth_terminal_token_invalid, terminalId, tokenId);
    }

    /**
     * С сообщением для журнала, без локализации.
     */
    public static TerminalTokenInvalidException createNotLocalized(String terminalId, Guid tokenId) {
        // Plain text for logs; the terminal id and token id are written into the message.
        return new TerminalTokenInvalidException(String.format("Invalid terminal token: terminalId=%s, tokenId=%s", terminalId, tokenId));
    }
}
