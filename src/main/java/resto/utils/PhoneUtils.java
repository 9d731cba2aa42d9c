package resto.utils;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Телефоны и e-mail: очистка номера и скрытие персональных данных.
 */
public final class PhoneUtils {
    /** Всё, кроме цифр и плюса в начале номера. */
    private static final Pattern EXTRA_CHARS = Pattern.compile("(?!^\\+)[^0-9]");
    /**
     * Number of trailing digits that maskPhone leaves readable.
     */
    private static final int VISIBLE_PHONE_DIGITS = 2;

    private PhoneUtils() {
    }

    public static boolean isPhoneContainsExtraChars(@NotNull String phone) {
        // True exactly when removeExtraCharsFromPhone would change the string. A plus anywhere
        // other than position 0 counts as extra.
        return EXTRA_CHARS.matcher(phone).find();
    }

    /** Оставляет в номере только цифры и плюс в начале: "+7 (912) 345-67-89" превращается в "+79123456789". */
    @NotNull
    public static String removeExtraCharsFromPhone(@NotNull String phone) {
        return EXTRA_CHARS.matcher(phone).replaceAll("");
    }

    /** Заменяет звёздочками все цифры номера, кроме двух последних. */
    @Contract("null -> null; !null -> !null")
    public static String maskPhone(@Nullable String phone) {
        if (phone == null) {
            return null;
        }
        // Digits are counted first so that the last two digits stay visible whatever separators
        // follow: "+7 (912) 345-67-89" becomes "+* (***) ***-**-89". A number with two digits or
        // fewer is unchanged.
        int digitsLeft = (int) phone.chars().filter(Character::isDigit).count();
        StringBuilder result = new StringBuilder(phone.length());
        for (char c : phone.toCharArray()) {
            if (Character.isDigit(c)) {
                // Post-decrement: a digit is hidden while more than two digits, counting itself,
                // remain.
                result.append(digitsLeft-- > VISIBLE_PHONE_DIGITS ? '*' : c);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** Оставляет первую букву имени и домен: "ivan@mail.ru" превращается в "i***@mail.ru". */
    @Contract("null -> null; !null -> !null")
    public static String maskEmail(@Nullable String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        // No '@', or '@' as the first character, gives plain "***", so no part of the local name
        // is shown.
        if (at <= 0) {
            return "***";
        }
        return email.charAt(0) + "***" + email.substring(at);
    }
}
