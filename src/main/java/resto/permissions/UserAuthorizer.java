/*
 * Authorizes a fixed user given at construction. If that user is null, every authorize call throws
 * RestoSecurityException. Otherwise it returns auth data for that user with a null second
 * argument.
 */
package resto.permissions;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

import resto.front.User;
import resto.front.card.AuthData;
import resto.localization.generated.RestoServerResources;

public class UserAuthorizer implements Authorizer {
    @Nullable
    private User user;

    public UserAuthorizer(@Nullable User user) {
        this.user = user;
    }

    @Override
    public AuthData authorize() throws AuthException {
        if (user == null) {
            throw new RestoSecurityException(RestoServerResources.Auth_unknown_user_or_wrong_auth_params);
        }
        return new AuthData(user, null);
    }

    /**
     * Shows only the class name when there is no user. Otherwise it adds id, loginName and name.
     */
    @Override
    public String toString() {
        if (user == null) {
            return MoreObjects.toStringHelper(this).toString();
        }

        return MoreObjects.toStringHelper(this)
            .add("id", user.getId())
            .add("loginName", user.getLoginName())
            .add("name", user.getName())
            .toString();
    }
}
