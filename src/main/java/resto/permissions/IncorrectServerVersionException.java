/*
 * Version-mismatch AuthException whose message reports the server version as too old, naming it
 * before versionBack.
 */
package resto.permissions;

import resto.Version;

public class IncorrectServerVersionException extends IncorrectVersionException {
    public IncorrectServerVersionException(final Version versionBack, final Version versionServer) {
        super(String.format("Server version is too old: %s, version on client: %s", versionServer, versionBack));
    }
}
