package resto.permissions;

import resto.Version;

/**
 * Выбрасывается, когда клиент подключается к серверу иной редакции.
 */
public class IncorrectEditionException extends IncorrectVersionException {
    /**
     * The message shows the client edition first, then the server edition.
     */
    public IncorrectEditionException(final Version clientEdition, final Version serverEdition) {
        super("Client edition: " + clientEdition + ", server edition: " + serverEdition);
    }
}
