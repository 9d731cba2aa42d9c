/*
 * Holds the user and card of one back-office session. authorize fills them, and the getters read
 * them. Until an authorization returns data, getUser throws while getUserSafe returns null.
 */
package resto.caller;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.card.Card;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Authorizer;
import resto.permissions.RestoSecurityException;
import resto.utils.log4j.RestoLogger;

public class BackSession implements UserSession {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Nullable
    private User user = null;

    @Nullable
    private Card card = null;

    @Override
    public synchronized void authorize(Authorizer authorizer) {
        try {
            if (LOG.isTraceEnabled())
                LOG.trace("Authorizing with " + authorizer);

            RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
            AuthData data;
            // A server property decides whether the authorizer runs through the shared executor's
            // execNow or directly on this thread. Both paths hand back the data here.
            if (properties.authorizeInRestoExecutor()) {
                RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
                data = restoExecutor.execNow(authorizer::authorize);
            } else {
                data = authorizer.authorize();
            }
            // A null result keeps the previous user and card rather than clearing them.
            if (data != null) {
                user = data.getUser();
                card = data.getCard();
            }
        }
        catch (RestoSecurityException rse) {
            // Security exceptions pass through unchanged. Any other failure is wrapped as an
            // authorization error that carries the original message.
            throw rse;
        }
        catch (Exception ex) {
            throw new RestoSecurityException(ex, RestoServerResources.Auth_error, ex.getMessage());
        }
    }

    @Override
    @NotNull
    public User getUser() {
        if(user == null) {
            throw RestoException.format("No users are currently authorized");
        }
        return user;
    }

    @Nullable
    @Override
    public User getUserSafe() {
        return user;
    }

    @Override
    public boolean isLoggedByPin() {
        // True whenever no card is known, which includes the state before any successful
        // authorization.
        return card == null;
    }
}
