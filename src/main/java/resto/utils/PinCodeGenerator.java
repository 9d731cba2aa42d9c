/*
 * Picks random digit strings and returns the first one that the supplied comparator finds in
 * conflict with none of the existing pin codes. generatePin tries a fixed number of random
 * candidates at the configured length and, when longer pins are allowed, at each further length up
 * to nine digits. isUnique checks each candidate against the whole collection. If every attempt
 * conflicts, generatePin throws.
 */
package resto.utils;

import java.util.Collection;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Генерирует случайный цифровой пин-код, не конфликтующий с существующими.
 */
public class PinCodeGenerator {
    /** Конфликт только при полном совпадении. */
    public static final BiFunction<String, String, PinCodeComparatorResult> FULLY_EQUALS_PIN_CODE_COMPARATOR =
            (pin1, pin2) -> pin1.equals(pin2) ? PinCodeComparatorResult.PIN_CODES_EQUALS : PinCodeComparatorResult.PIN_CODES_DIFFERENT;

    /** Конфликт и при совпадении, и когда один пин-код - начало другого; пустой пин-код (у пользователя его нет) не конфликтует. */
    public static final BiFunction<String, String, PinCodeComparatorResult> WITH_PARTIAL_EQUALS_PIN_CODE_COMPARATOR =
            (pin1, pin2) -> pin1 == null || pin1.isEmpty() || pin2 == null || pin2.isEmpty() ? PinCodeComparatorResult.PIN_CODES_DIFFERENT
                    : pin1.equals(pin2) ? PinCodeComparatorResult.PIN_CODES_EQUALS
                    : pin1.startsWith(pin2) || pin2.startsWith(pin1) ? PinCodeComparatorResult.PART_OF_PIN_CODES_EQUALS
                    : PinCodeComparatorResult.PIN_CODES_DIFFERENT;

    /**
     * Upper length reached when longer pins are allowed; a pinLength above it is still used as it
     * is.
     */
    private static final int MAX_PIN_LENGTH = 9;
    private static final int ATTEMPTS_PER_LENGTH = 1000;

    @NotNull
    private final Collection<String> existingPins;
    @NotNull
    private final BiFunction<String, String, PinCodeComparatorResult> comparator;
    private final boolean allowLongerPins;
    private final int pinLength;

    /**
     * @param allowLongerPins если все попытки с длиной pinLength дали конфликт, пробовать более длинные пин-коды
     */
    public PinCodeGenerator(@NotNull Collection<String> existingPins,
                            @NotNull BiFunction<String, String, PinCodeComparatorResult> comparator,
                            boolean allowLongerPins, int pinLength) {
        this.existingPins = existingPins;
        this.comparator = comparator;
        this.allowLongerPins = allowLongerPins;
        this.pinLength = pinLength;
    }

    @NotNull
    public String generatePin() {
        // Example: pinLength 4 with allowLongerPins tries lengths 4 through 9, up to 6000
        // candidates; pinLength 12 tries only length 12; without allowLongerPins only pinLength is
        // tried.
        int maxLength = allowLongerPins ? Math.max(pinLength, MAX_PIN_LENGTH) : pinLength;
        for (int length = pinLength; length <= maxLength; length++) {
            for (int attempt = 0; attempt < ATTEMPTS_PER_LENGTH; attempt++) {
                String pin = randomPin(length);
                if (isUnique(pin)) {
                    return pin;
                }
            }
        }
        // The message reports the starting length, not the last length tried.
        throw RestoException.format("Cannot generate unique pin code of length %d (%d existing pin codes)", pinLength, existingPins.size());
    }

    private boolean isUnique(String pin) {
        for (String existing : existingPins) {
            // Any result other than PIN_CODES_DIFFERENT, a partial match included, counts as a
            // conflict: with WITH_PARTIAL_EQUALS_PIN_CODE_COMPARATOR the candidate "12" is
            // rejected when "1234" exists.
            if (comparator.apply(pin, existing) != PinCodeComparatorResult.PIN_CODES_DIFFERENT) {
                return false;
            }
        }
        return true;
    }

    private static String randomPin(int length) {
        StringBuilder pin = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each position is an independent digit 0..9, so leading zeros are possible and "0042"
            // keeps its full length.
            pin.append(RandomUtils.NON_BLOCKING_SECURE_RANDOM.nextInt(10));
        }
        return pin.toString();
    }
}
