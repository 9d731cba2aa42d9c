/*
 * Carries a user id plus an optional PIN or card hash, and checks them against the stored user. On
 * success it returns an AuthData that pairs the user with the user's auth card. The static
 * validate method loads the User through the EntityManager from RestoServiceLocator, then makes
 * one check: a non-empty PIN takes precedence, and the hash is checked against the card slip only
 * when no PIN is given. toString masks both secrets.
 */
package resto.front.card;

import com.google.common.base.Objects;

import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.localization.generated.RestoServerResources;
import resto.permissions.CardAuthUtils;
import resto.permissions.RestoSecurityException;

@DataClass()
public class AuthCardInfo {
    private Guid userId;
    private String hash;

    private String pin;

    @SuppressWarnings("UnusedDeclaration")
    protected AuthCardInfo() {

    }

    /**
     * userId is required by the Arg binding, while hash and pin may be absent; validate needs at
     * least one of them to be non-empty.
     */
    public AuthCardInfo(@Arg("userId") Guid userId, @Arg(value = "hash", req = false) String hash, @Arg(value = "pin", req = false) String pin) {
        this.userId = userId;
        this.hash = hash;
        this.pin = pin;
    }

    public Guid getUserId() {
        return userId;
    }

    @SuppressWarnings("unused")
    public void setUserId(Guid userId) {
        this.userId = userId;
    }

    public String getHash() {
        return hash;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setHash(String hash) {
        this.hash = hash;
    }

    @Nullable
    public static AuthData validate(AuthCardInfo info) throws RestoSecurityException {

        if (info == null) return null;

        User user = RestoServiceLocator.get(EntityManager.class).get(User.class, info.userId);
        if (user == null) throw new RestoSecurityException(RestoServerResources.Auth_unknown_user_or_wrong_auth_params);
        if (user.isDeleted()) throw new RestoSecurityException(RestoServerResources.Auth_user_is_deleted, info.userId);

        Card card = user.getAuthCard();

        if (info.getPin() != null && !info.getPin().isEmpty()) {
            if (!info.getPin().equals(user.getPin())) {
                throw new RestoSecurityException(RestoServerResources.Auth_pin_does_not_match);
            }
        } else if (info.hash == null || info.hash.isEmpty()) {
            throw new RestoSecurityException(RestoServerResources.Auth_pin_or_card_is_not_specified);
        } else {
            // A hash given for a user without a card gets the same message as an unknown user.
            if (card == null) throw new RestoSecurityException(RestoServerResources.Auth_unknown_user_or_wrong_auth_params);
            CardAuthUtils.validate(card.getSlip(), info.hash);
        }

        return new AuthData(user, card);
    }

    public String getJs() {
        // Builds a JavaScript object literal holding only the formatted user id; hash and pin are
        // left out.
        return "{userId: '" + Guid.formatUUID(userId) + "'}";
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("userId", userId)
                .add("hash", hash != null ? "***" : null)
                .add("pin", pin != null ? "***" : null)
                .toString();
    }
}
