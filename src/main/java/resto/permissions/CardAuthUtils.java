/*
 * Verifies a card holder: the SHA-1 hash of the given PIN must equal the stored hash, otherwise,
 * or for a null PIN, AuthException is thrown.
 */
package resto.permissions;

import resto.localization.generated.RestoServerResources;
import resto.utils.HashUtils;

/**
 * Утилиты проверки держателя карты.
 */
public class CardAuthUtils
{
    public static void validate(final String pin, final String pinHash) {
        if (pin == null || !HashUtils.sha1Hash(pin).equals(pinHash)) {
            throw new AuthException(RestoServerResources.Auth_user_is_not_holder_of_card);
        }
    }
}
