/*
 * Contract for issuing, storing, checking, revoking and deleting terminal tokens, with one shared
 * implementation in INSTANCE; issueToken returns the secret Guid, and isValidToken checks a secret
 * for an authentication type.
 */
package resto.devices;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.User;

public interface TerminalTokenManager
{
    public static final TerminalTokenManager INSTANCE = new TerminalTokenManagerImpl();

    @NotNull
    Guid issueToken(@NotNull Terminal terminal, @Nullable User user, @Nullable String comment);

    boolean isValidToken(@NotNull String authenticationType, @NotNull Guid secret);

    boolean isTokenIssued(@NotNull Terminal terminal);

    void revokeToken(@NotNull Terminal terminal);

    void deleteToken(@NotNull Terminal terminal);

    void storeToken(@NotNull Terminal terminal, @NotNull Guid secret, @Nullable User user, @Nullable String comment);

}
