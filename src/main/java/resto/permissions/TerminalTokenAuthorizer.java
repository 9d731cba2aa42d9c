/*
 * Authorizes a terminal by launcher id and token. The terminal must be found, must allow access,
 * must have an issued token, and the given token must be valid for that launcher id. On success it
 * returns auth data for the predefined system remote user, loaded inside a transaction. Each
 * failure throws its own AuthException subtype, and the token and missing-user failures are also
 * logged.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.front.User;
import resto.front.card.AuthData;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

public class TerminalTokenAuthorizer implements Authorizer {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String terminalId;
    @NotNull
    private final String terminalToken;

    public TerminalTokenAuthorizer(@NotNull String terminalId, @NotNull String terminalToken) {
        this.terminalId = terminalId;
        this.terminalToken = terminalToken;
    }

    @Nullable
    @Override
    public AuthData authorize() throws AuthException {
        Terminal terminal = Terminal.getByLauncherIdAndRestoreIfDeleted(terminalId);
        if (terminal == null) {
            throw TerminalNotRegisteredException.fromLauncherId(terminalId);
        }
        if (!terminal.isAllowedAccess()) {
            throw new TerminalLockedException(terminal);
        }

        // Parsed before any token check, so the validity test and the thrown exception both use
        // the same id.
        Guid tokenId = Guid.parseUUID(terminalToken);
        // An unissued token and an invalid token both end in TerminalTokenInvalidException. Only
        // the log message tells them apart.
        if (TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
            if (TerminalTokenManager.INSTANCE.isValidToken(terminalId, tokenId)) {
                User remoteUser = getSystemRemoteUser();
                if (remoteUser != null) {
                    return new AuthData(remoteUser, null);
                } else {
                    LOG.warn.format("SystemRemoteUser is not found.");
                    throw new NoSuchUserException(RestoServerResources.Auth_user_not_found, "SystemRemoteUser");
                }
            } else {
                LOG.warn.format("Invalid terminal token: terminalId=%s", terminalId);
                throw TerminalTokenInvalidException.createNotLocalized(terminalId, tokenId);
            }
        } else {
            LOG.warn.format("Token is not issued: terminalId=%s", terminalId);
            throw TerminalTokenInvalidException.createNotLocalized(terminalId, tokenId);
        }
    }

    /**
     * Reads the predefined system remote user by its fixed id inside callTransacted. The caller
     * treats a null result as a missing user.
     */
    @Nullable
    private static User getSystemRemoteUser() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(() -> em.get(User.class, PredefinedGuids.USER_SYSTEM_REMOTE.getId()));
    }
}
