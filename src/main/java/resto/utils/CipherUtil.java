/*
 * Builds a DES cipher in CBC mode without padding, initialized for the given mode with the given
 * key bytes and IV. Any setup failure is rethrown as a RestoException.
 */
package resto.utils;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class CipherUtil {

    @NotNull
    public static Cipher getDesCipher(int cryptMode, @NotNull byte[] keyBytes, @NotNull byte[] iv) {
        Cipher cipher;

        try {
            // With NoPadding, data given to this cipher must be a whole multiple of the 8-byte DES
            // block.
            cipher = Cipher.getInstance("DES/CBC/NoPadding");
            Key key = new SecretKeySpec(keyBytes, "DES");
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher.init(cryptMode, key, paramSpec);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Can not get DES cipher");
        }

        return cipher;
    }
}
