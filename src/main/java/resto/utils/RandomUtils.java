package resto.utils;

import java.security.SecureRandom;

/**
 * Источники случайных чисел.
 */
public final class RandomUtils {
    /** Криптостойкий генератор, не блокирующийся в ожидании энтропии. */
    public static final SecureRandom NON_BLOCKING_SECURE_RANDOM = new SecureRandom();

    private RandomUtils() {
    }
}
