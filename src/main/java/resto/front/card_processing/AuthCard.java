/*
 * A card that authorizes an employee: it wraps its User and always reports the card type "Auth".
 */
package resto.front.card_processing;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;

/**
 * Карта авторизации сотрудника.
 */
@DataClass
public class AuthCard implements BaseCard {

    /**
     * Returned by getCardType, so every AuthCard reports this same value whatever its user.
     */
    public static final String CARD_TYPE_NAME = "Auth";

    @NotNull
    private final User user;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AuthCard() {
        user = null;
    }

    public AuthCard(@NotNull User user) {
        this.user = user;
    }

    @NotNull
    public User getUser() {
        return user;
    }

    @Override
    public String getCardType() {
        return CARD_TYPE_NAME;
    }
}
