/*
 * Turns passwords into their stored form and checks incoming passwords against stored values, for
 * Spring Security and for callers that already hold a SHA-1 hash. Each incoming password is first
 * reduced to a SHA-1 string: raw text is hashed through HashUtils, and a given hash is used as is.
 * When storing, that string is either wrapped in BCrypt or kept as SHA-1, depending on the
 * configured format. When checking, BCrypt or SHA-1 comparison is chosen from the shape of the
 * stored value. Settings come from RestoProperties through RestoServiceLocator on every call, and
 * successful checks that carry a login are recorded in a PasswordsCache, which is consulted before
 * comparing.
 */
package resto.security.passwords;

import com.google.common.base.Objects;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.PredefinedGuids;
import resto.utils.Exceptions;
import resto.utils.HashUtils;
import resto.utils.RandomUtils;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;

public class RestoPasswordEncoder implements PasswordEncoder {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** патерн пароля транспортного юзера */
    private static final Pattern TRANSPORT_USER_PASSWORD_PATTERN
            = Pattern.compile("TransportUser_-?\\d*");

    /**
     * BCrypt cost factor: 10 means 2^10 = 1024 key-expansion rounds, so raising it slows both
     * encoding and every BCrypt check.
     */
    private static final int BCRYPT_NUMBER_OF_ROUNDS = 10;

    /**
     * NoOpPasswordEncoder returns its input unchanged and compares with equals, so a SHA-1 string
     * passed through it is stored and compared verbatim.
     */
    private static final PasswordEncoder SHA1_TO_SHA1_PASSWORD_ENCODER
            = NoOpPasswordEncoder.getInstance();
    /**
     * Produces the SHA-1 string that every other path works on; matches hashes the candidate and
     * compares the two strings by value.
     */
    private static final PasswordEncoder RAW_TO_SHA1_PASSWORD_ENCODER = new PasswordEncoder() {
        @Override
        public String encode(CharSequence rawPassword) {
            return HashUtils.sha1Hash(rawPassword.toString());
        }

        @Override
        public boolean matches(CharSequence rawPassword, String encodedPassword) {
            return Objects.equal(encodedPassword, HashUtils.sha1Hash(rawPassword.toString()));
        }
    };
    /**
     * Receives the SHA-1 string, never the raw text, so a stored BCrypt value is BCrypt over
     * SHA1(raw), and encodeSha1 and matchesSha1 work for callers holding only the hash.
     */
    private static final PasswordEncoder SHA1_TO_BCRYPT_PASSWORD_ENCODER = new BCryptPasswordEncoder(
            BCRYPT_NUMBER_OF_ROUNDS, RandomUtils.NON_BLOCKING_SECURE_RANDOM);

    /**
     * The only instance, since the constructor is private; both Spring and the static matchesSha1
     * go through it.
     */
    private static final RestoPasswordEncoder INSTANCE = new RestoPasswordEncoder();

    private RestoPasswordEncoder() {
    }

    @NotNull
    public static PasswordEncoder getInstanceForSpring() {
        return INSTANCE;
    }

    /**
     * Hashes the raw text to SHA-1 first, then applies the same format rules as encodeSha1.
     */
    @NotNull
    public static String encodeRaw(@Nullable CharSequence rawPassword) {
        return encode(rawPassword, true);
    }

    /**
     * Не принимает raw-пароль
     *
     * @param sha1PasswordHash должна быть хэш-строка
     */
    @NotNull
    public static String encodeSha1(@Nullable CharSequence sha1PasswordHash) {
        return encode(sha1PasswordHash, false);
    }

    /**
     * Empty input yields an empty string; otherwise the result is a BCrypt value or the bare SHA-1
     * string.
     */
    @NotNull
    private static String encode(@Nullable CharSequence incomingPassword,
                                 boolean isIncomingPasswordRaw) {
        if (PasswordUtils.isEmptyPassword(incomingPassword)) {
            return "";
        }

        final String sha1IncomingPasswordHash;
        if (isIncomingPasswordRaw) {
            sha1IncomingPasswordHash = RAW_TO_SHA1_PASSWORD_ENCODER.encode(incomingPassword);
        } else {
            // Taken verbatim; nothing checks here that it really is a SHA-1 string.
            sha1IncomingPasswordHash = incomingPassword.toString();
        }

        final boolean shouldEncryptToBCrypt;
        {
            // Looked up on each call rather than held in a field.
            final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            // BCrypt is used only when all three hold. For example, raw "TransportUser_-42" (and
            // even bare "TransportUser_", since \d* allows no digits) matches the pattern and
            // stays SHA-1. For encodeSha1 the pattern is tested against the hash string instead of
            // raw text.
            shouldEncryptToBCrypt =
                    PasswordEncodeFormat.BCRYPT == restoProperties.getAuthPasswordsHashEncodeFormat()
                            && !DefaultPasswords.isSha1PasswordDefault(sha1IncomingPasswordHash)
                            && !TRANSPORT_USER_PASSWORD_PATTERN.matcher(incomingPassword.toString())
                            .matches();
        }

        final String result;
        if (shouldEncryptToBCrypt) {
            result = SHA1_TO_BCRYPT_PASSWORD_ENCODER.encode(sha1IncomingPasswordHash);
        } else {
            result = SHA1_TO_SHA1_PASSWORD_ENCODER.encode(sha1IncomingPasswordHash);
        }
        return result;
    }

    /**
     * @implNote Используется только внутри Spring Security: кодирует лишь "userNotFoundPassword".
     * В случае вызова encode с другими параметрами будем явно падать.
     * @see #matches(CharSequence, String)
     * @inheritDoc
     */
    @Override
    public String encode(CharSequence rawPassword) {
        // Spring's DaoAuthenticationProvider encodes this fixed string so that lookups of unknown
        // users still run a comparison; it gets a SHA-1 value.
        if ("userNotFoundPassword".equals(rawPassword.toString())) {
            return RAW_TO_SHA1_PASSWORD_ENCODER.encode(rawPassword);
        }
        // Any other input fails loudly, because stored passwords must be produced by encodeRaw or
        // encodeSha1, which apply the format rules.
        throw Exceptions.illegalState(
                "RestoPasswordEncoder#encode is used for Spring Security internal purposes only. "
                        + "It must not be called in other cases."
        );
    }

    /**
     * Unlike the Spring path, this one passes a login, which enables the cache and the
     * transport-user override.
     */
    public static boolean matchesSha1(@NotNull String login,
                                      @Nullable CharSequence sha1PasswordHash,
                                      @Nullable String encodedPassword) {
        return INSTANCE.matchesSha1Impl(login, sha1PasswordHash, encodedPassword);
    }

    private boolean matchesSha1Impl(@NotNull String login,
                                    @Nullable CharSequence sha1PasswordHash,
                                    @Nullable String encodedPassword) {
        return matches(login, sha1PasswordHash, encodedPassword, false);
    }

    /**
     * @implNote используется внутри стека аутентификации Spring
     * @inheritDoc
     */
    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // A null login skips both the cache and the transport-user exception in
        // isHashEncodeFormatEnabled.
        return matches(null, rawPassword, encodedPassword, true);
    }

    /**
     * No @NotNull
     *
     * @param login                  can be "null"
     * @param incomingPassword       raw или sha1 хэш-строка
     * @param isIncomingPasswordRaw  как обработать {@code incomingPassword}:
     *                               true - raw-пароль, хэшируем под sha1;
     *                               false - sha1 хэш-строка
     * @param encodedPassword        от сервера
     * @return {@code true} если аутентификация была выполнена успешно
     */
    private boolean matches(@Nullable String login,
                            @Nullable CharSequence incomingPassword,
                            @Nullable String encodedPassword,
                            boolean isIncomingPasswordRaw) {
        // Checks run in a fixed order: empty input, empty stored value, unknown format, disabled
        // format, cache, and only then the real comparison. Each early exit returns false and logs
        // only masked values.
        if (PasswordUtils.isEmptyPassword(incomingPassword)) {
            LOG.info.format(
                    "Auth failed: incoming password is empty. Incoming password: %s",
                    isIncomingPasswordRaw
                            ? PasswordUtils.maskRawPassword(incomingPassword)
                            : PasswordUtils.maskPasswordHash(incomingPassword)
            );
            return false;
        }

        if (PasswordUtils.isEmptyPassword(encodedPassword)) {
            LOG.info.format(
                    "Auth failed: encoded password is empty. Encoded password: %s",
                    PasswordUtils.maskPasswordHashWithLength(encodedPassword)
            );
            return false;
        }

        final PasswordEncodeFormat encodedPasswordFormat;
        // The format is taken from the stored value, not from settings, so old SHA-1 rows still
        // verify after switching to BCrypt, provided SHA-1 stays enabled.
        if (PasswordUtils.isBCrypt(encodedPassword)) {
            encodedPasswordFormat = PasswordEncodeFormat.BCRYPT;
        } else if (PasswordUtils.isSha1(encodedPassword)) {
            encodedPasswordFormat = PasswordEncodeFormat.SHA1;
        } else {
            LOG.warn.format(
                    "Auth failed: unknown encoded password format found: %s",
                    PasswordUtils.maskPasswordHashWithLength(encodedPassword)
            );
            return false;
        }

        // A disabled format rejects even a correct password.
        if (!isHashEncodeFormatEnabled(encodedPasswordFormat, login)) {
            LOG.info.format(
                    "Auth failed: encoded password format is disabled in resto.properties. "
                            + "Encoded password: %s, hash format: %s",
                    PasswordUtils.maskPasswordHashWithLength(encodedPassword),
                    encodedPasswordFormat
            );
            return false;
        }

        final String sha1IncomingPasswordHash;
        if (isIncomingPasswordRaw) {
            sha1IncomingPasswordHash = RAW_TO_SHA1_PASSWORD_ENCODER.encode(incomingPassword);
        } else {
            sha1IncomingPasswordHash = incomingPassword.toString();
        }

        // A cache hit returns true without running the costly BCrypt comparison; it is only
        // consulted when a login is known.
        final PasswordsCache cache = RestoServiceLocator.get(PasswordsCache.class);
        if (login != null && cache.check(login, sha1IncomingPasswordHash, encodedPassword)) {
            return true;
        }

        final boolean result;
        if (PasswordEncodeFormat.BCRYPT == encodedPasswordFormat) {
            result = SHA1_TO_BCRYPT_PASSWORD_ENCODER.matches(
                    sha1IncomingPasswordHash, encodedPassword);
        } else {
            result = SHA1_TO_SHA1_PASSWORD_ENCODER.matches(
                    sha1IncomingPasswordHash, encodedPassword);
        }

        // Only successes are cached, so every failed attempt reruns the full comparison.
        if (login != null && result) {
            cache.put(login, sha1IncomingPasswordHash, encodedPassword);
        }

        return result;
    }

    private static boolean isHashEncodeFormatEnabled(@NotNull PasswordEncodeFormat format,
                                                     @Nullable String login) {
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // The transport user bypasses both format flags when random transport passwords are
        // enabled; a null login from the Spring path never qualifies.
        if (login != null && login.equals(PredefinedGuids.USER_TRANSPORT.getSystemName())
                && restoProperties.isAuthPasswordsTransportUserRandomEnabled()) {
            return true;
        }
        switch (format) {
            case BCRYPT:
                return restoProperties.isAuthPasswordsHashBCryptEnabled();
            case SHA1:
                return restoProperties.isAuthPasswordsHashSha1Enabled();
            // Reached for any PasswordEncodeFormat constant other than the two handled here.
            default:
                throw new EnumNotImplementedException(format);
        }
    }

    /**
     * Exposes the same BCrypt encoder, cost 10, that encode uses.
     */
    public static PasswordEncoder getSha1ToBCryptPasswordEncoder() {
        return SHA1_TO_BCRYPT_PASSWORD_ENCODER;
    }
}
