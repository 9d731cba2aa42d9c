package resto.security.passwords;

/**
 * Формат хеша пароля, хранимого сервером.
 */
public enum PasswordEncodeFormat {
    /** SHA-1 хеш пароля (40 шестнадцатеричных символов). */
    SHA1,
    /** BCrypt от SHA-1 хеша пароля. */
    BCRYPT
}
