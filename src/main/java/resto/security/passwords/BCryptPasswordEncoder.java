package resto.security.passwords;

import java.security.SecureRandom;

/**
 * BCrypt-кодировщик паролей Spring Security с заданным числом раундов и источником случайности.
 */
public class BCryptPasswordEncoder extends org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder {

    /**
     * strength is the BCrypt log2 cost, so 10 means 1024 rounds per hash.
     */
    public BCryptPasswordEncoder(int strength, SecureRandom random) {
        super(strength, random);
    }
}
