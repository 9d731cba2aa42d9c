package resto.scripts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoEnvironment;
import resto.core.RestoServiceLocator;

/**
 * Данные пользователей для входа. Хеш пароля пользователя можно переопределить в resto.properties
 * настройкой {@code auth-passwords-hash-override.<логин>}; тогда он действует вместо сохранённого в базе.
 */
public final class RestoUserDetailsService {

    private static final String PASSWORD_HASH_OVERRIDE_PREFIX = "auth-passwords-hash-override.";

    private RestoUserDetailsService() {
    }

    /** Переопределённый хеш пароля пользователя, если он задан, иначе сохранённый. */
    @Nullable
    public static String overrideSavedPasswordHash(@Nullable String loginName, @Nullable String savedPasswordHash) {
        // A null login cannot form a property key, so the saved hash is returned unchanged.
        if (loginName == null) {
            return savedPasswordHash;
        }
        // The key is the prefix plus the exact login, for example
        // auth-passwords-hash-override.admin, and any non-null value found replaces the saved
        // hash.
        String overridden = RestoServiceLocator.get(RestoEnvironment.class).getProperty(PASSWORD_HASH_OVERRIDE_PREFIX + loginName);
        return overridden != null ? overridden : savedPasswordHash;
    }
}
