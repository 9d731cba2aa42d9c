/*
 * Validates a global location number as a string of exactly thirteen digits.
 */
package resto.edi;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class GlnHelper {
    // глобальный номер местонахождения (GLN)
    public static final Pattern GLN_PATTERN = Pattern.compile("\\d{13}");

    public static boolean isGlnValid(@Nullable String gln) {
        // A null value counts as valid. Otherwise matches() needs the whole string to match, so
        // "123" fails, a 14-digit value fails, and thirteen digits pass.
        return gln == null || GLN_PATTERN.matcher(gln).matches();
    }
}
