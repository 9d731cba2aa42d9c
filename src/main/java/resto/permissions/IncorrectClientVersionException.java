package resto.permissions;

import resto.Version;

/**
 * Выбрасывается, когда версия клиента старее, чем версия на сервере.
 */
public class IncorrectClientVersionException extends IncorrectVersionException {
    /**
     * versionBack is the client's version; the message shows the client first, then the server.
     */
    public IncorrectClientVersionException(final Version versionBack, final Version versionServer) {
        super(String.format("Client version is too old: %s, version on server: %s", versionBack, versionServer));
    }
}
