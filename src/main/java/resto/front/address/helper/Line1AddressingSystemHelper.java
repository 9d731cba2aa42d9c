package resto.front.address.helper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.Util;

/**
 * Inject and extract "line1" value into additional info field.
 *
 * Additional info field can contain other information without "line1" delimiter (|, for example).
 * Attach line1 value to the front of additional info separated by "line1" delimiter.
 *
 * When updating additional info field - check if line1 delimiter is missing.
 * If so - attach line1 into additional info.
 * If not - compare "line1" values from additional info field and from object function args.
 *
 */
public class Line1AddressingSystemHelper {

    /**
     * Only the first "|" counts as the boundary: everything before it is read as line1, everything
     * after as the rest, so a line1 that itself contains "|" is split on its next read.
     */
    private static String delimiter = "|";

    /**
     * @return Injected line1 value into additional info.
     */
    @NotNull
    public static String injectLine1IntoAdditionalInfo(@Nullable String line1, @Nullable String additionalInfo, int additionalInfoMaxLength) {
        // проинициализируем AdditionalInfo значением по умолчанию
        if (line1 == null) {
            // Null is treated as empty, so a null line1 still writes a leading "|" when
            // additionalInfo is non-empty. Example: line1 null, additionalInfo "x" gives "|x".
            line1 = "";
        }
        if (additionalInfo == null) {
            additionalInfo = "";
        }
        /*
            если additionalInfo не задан - устанавливаем значение line1 и выходим
         */
        if (additionalInfo.isEmpty()) {
            // With no existing info the result is line1 alone, without a delimiter. Example: line1
            // "abc", max 2 gives "ab".
            return Util.truncateString(line1, additionalInfoMaxLength);
        }
        /*
            если additionalInfo задан - алгоритм выглядит следующим образом:
         */
        // найдем индекс разделителя
        int indexOfDelimiter = additionalInfo.indexOf(delimiter);
        // если разделитель не задан, к началу additionalInfo приклеиваем value
        if (indexOfDelimiter == -1) {
            // если получается слишком длинный текст - обрезаем его
            return Util.truncateString(line1 + delimiter + additionalInfo, additionalInfoMaxLength);
        }
        // извлекаем из additionalInfo line1
        String extractedLine1 =  extractLine1(additionalInfo);
        // сравниваем извлеченный line1 с line1. если они отличаются, нужно убрать старый line1 из additionalInfo, и присоединить к additionalInfo line1 в начало
        if (!extractedLine1.equals(line1)) {
            // если получается слишком длинный текст - обрезаем его
            return Util.truncateString(line1 + delimiter + extractAdditionalInfo(additionalInfo), additionalInfoMaxLength);
        }
        // line1 и extractedLine1 идентичны, ничего делать не нужно
        return additionalInfo;
    }

    // извлечем line1
    private static String extractLine1(String additionalInfo) {
        // Splits at the first delimiter; for "a|b|c" this yields "a".
        int indexOfDelimeter = additionalInfo.indexOf(delimiter);
        if (indexOfDelimeter == -1) {
            return "";
        }
        return additionalInfo.substring(0, indexOfDelimeter);
    }

    // извлечем additional info
    private static String extractAdditionalInfo(String additionalInfo) {
        // Keeps everything after the first delimiter, so "a|b|c" yields "b|c" and later delimiters
        // stay in the rest.
        int indexOfDelimeter = additionalInfo.indexOf(delimiter);
        if (indexOfDelimeter == -1) {
            return additionalInfo;
        }
        return additionalInfo.substring(indexOfDelimeter + 1);
    }
}
