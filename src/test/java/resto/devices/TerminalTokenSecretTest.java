/*
 * Checks the terminal token secret helpers: two generated secrets differ, and one secret is hashed
 * twice. The secret is then matched against its own hash, against a fresh secret, and against a
 * string that is not a hash at all.
 */
package resto.devices;

import static org.junit.Assert.*;

import org.junit.Test;

import resto.db.Guid;

/** Секрет токена терминала: случайный, хранится солёным BCrypt-хешем и сверяется только через match. */
public class TerminalTokenSecretTest {
    @Test
    public void hashAndMatch() {
        Guid secret = TerminalToken.generateSecret();
        assertNotEquals(secret, TerminalToken.generateSecret());

        String hash = TerminalToken.hashSecret(secret);
        assertNotEquals(hash, TerminalToken.hashSecret(secret));
        // The hash must not carry the secret's bare hex digits, which are its text with the dashes
        // removed.
        assertFalse(hash.contains(secret.toString().replace("-", "")));
        assertTrue(TerminalToken.match(secret, hash));
        assertFalse(TerminalToken.match(TerminalToken.generateSecret(), hash));
        assertFalse(TerminalToken.match(secret, "REVOKED ON 2025-01-01 BY admin"));
    }
}
